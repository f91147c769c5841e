/*
 * Takes one CPU sample. It reopens or rewinds the owner's stat file, reads up to 4096 bytes and
 * splits them on spaces. It then passes fields 13 and 14, each multiplied by 10, to the user,
 * system and total channels. An open or read failure closes the reader and sets it to null, so the
 * next run opens the file anew; parse failures are only logged.
 */
package prirono.syncexec2;

import java.io.IOException;

import prirono.Logger;
import prirono.util.CharsetUtil;
import prirono.util.ChainedException;
import prirono.util.ConfigParser;
import prirono.util.FileIo;
import prirono.util.StringCodec;

public class CpuStatReader implements Runnable {
    final CpuSampler owner;
    final byte[] buffer;

    CpuStatReader(CpuSampler owner) {
        this.owner = owner;
        this.buffer = new byte[4096];
    }

    @Override
    public void run() {
        CpuSampler.componentOf(this.owner).ensureWorkingThread();
        if (!CpuSampler.reopenOf(this.owner)) {
            Logger.logLevel("Failed reopening "+CpuSampler.statFileOf(this.owner), 10, "LinCPUCoun");
            // Closing and clearing here makes the next reopenStatFile build a new RandomAccessFile
            // instead of seeking.
            FileIo.closeFile(CpuSampler.readerOf(this.owner));
            CpuSampler.setReader(this.owner, null);
        }
        else {
            String[] fields;
            try {
                int count = FileIo.readFully(CpuSampler.readerOf(this.owner), this.buffer);
                // Only the count bytes read this time are decoded, so leftover bytes from a longer
                // earlier read are ignored.
                fields = CharsetUtil.split(StringCodec.decode(this.buffer, 0, count), ' ', false);
            }
            catch (IOException e) {
                Logger.logFull(e, "When reading from "+CpuSampler.statFileOf(this.owner), 5, "LinCPUCoun");
                FileIo.closeFile(CpuSampler.readerOf(this.owner));
                CpuSampler.setReader(this.owner, null);
                return;
            }

            if (fields.length<14) {
                Logger.logLevel("Too few fields in "+CpuSampler.statFileOf(this.owner)+": "+CharsetUtil.join(fields), 5, "LinCPUCoun");
            }
            else {
                try {
                    // Fields 13 and 14 hold the user and system CPU time
                    long user = ConfigParser.parseUnsignedLong(fields[13]);
                    long system = ConfigParser.parseUnsignedLong(fields[14]);
                    CpuSampler.userTimeOf(this.owner).scheduleAt(user*10);
                    CpuSampler.systemTimeOf(this.owner).scheduleAt(system*10);
                    // Total is the sum of the scaled values: user 7 and system 3 give 70, 30 and
                    // 100.
                    CpuSampler.totalTimeOf(this.owner).scheduleAt(system*10+user*10);
                }
                catch (ChainedException e) {
                    Logger.logFull(e, "When parsing from "+CpuSampler.statFileOf(this.owner), 5, "LinCPUCoun");
                }
            }
        }
    }
}
