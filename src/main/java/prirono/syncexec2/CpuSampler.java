/*
 * Samples the CPU counters of the thread that builds it by reading that thread's Linux /proc stat
 * file, and feeds the user, system and total times into three channels. The constructor opens the
 * channels, builds the file path from gettid, passes CpuStatReader to runDeferred and passes
 * ReaderCloser to enqueueImmediate. The open reader is state shared by those two classes:
 * CpuStatReader reopens or rewinds it through reopenStatFile and drops it on failure, and
 * ReaderCloser closes and clears it. The static accessors give them the private fields.
 */
package prirono.syncexec2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import prirono.Logger;
import prirono.Schedulable;
import prirono.ScopedConnector;
import prirono.platform.unix.cjava.UnixMiscApi;

public final class CpuSampler {
    private final SyncTSComponent component;
    private final File statFile;
    private final Runnable readTask;
    private final Runnable closeTask;
    private RandomAccessFile reader;
    private final Schedulable userTime;
    private final Schedulable systemTime;
    private final Schedulable totalTime;

    public CpuSampler(ScopedConnector sc) {
        this.readTask = new CpuStatReader(this);
        this.closeTask = new ReaderCloser(this);
        this.userTime = sc.openChannel("cpuuser", 52L, 0L);
        this.systemTime = sc.openChannel("cpusystem", 52L, 0L);
        this.totalTime = sc.openChannel("cputotal", 52L, 0L);
        component = sc.getComponent();
        component.ensureWorkingThread();
        // The per-task path ties the samples to the thread running this constructor, not to the
        // whole process.
        this.statFile = new File("/proc/self/task/"+UnixMiscApi.gettid()+"/stat");
        sc.runDeferred(this.readTask);
        sc.getComponent().enqueueImmediate(this.closeTask);
        Logger.logLevel("Will sample cpu counters from "+this.statFile, 15, "LinCPUCoun");
    }
    private final boolean reopenStatFile() {
        boolean result = false;
        try {
            // A null reader means first use or a previous close; otherwise the open file is
            // rewound so the next read starts at its first byte. Any IOException yields false and
            // leaves the reader as it was.
            if (this.reader==null) {
                this.reader = new RandomAccessFile(this.statFile, "r");
            }
            else {
                this.reader.seek(0);
            }
            result = true;
        }
        catch(IOException e) {
        }
        return result;
    }

    static RandomAccessFile readerOf(CpuSampler sampler) {
        return sampler.reader;
    }

    static boolean reopenOf(CpuSampler sampler) {
        return sampler.reopenStatFile();
    }

    static Schedulable userTimeOf(CpuSampler sampler) {
        return sampler.userTime;
    }

    static void setReader(CpuSampler sampler, RandomAccessFile reader) {
        sampler.reader = reader;
    }

    static SyncTSComponent componentOf(CpuSampler sampler) {
        return sampler.component;
    }

    static File statFileOf(CpuSampler sampler) {
        return sampler.statFile;
    }

    static Schedulable systemTimeOf(CpuSampler sampler) {
        return sampler.systemTime;
    }

    static Schedulable totalTimeOf(CpuSampler sampler) {
        return sampler.totalTime;
    }
}
