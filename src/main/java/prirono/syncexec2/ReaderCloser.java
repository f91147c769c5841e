/*
 * Closes the sampler's stat file reader and sets it to null, so the next CpuStatReader run opens
 * the file again.
 */
package prirono.syncexec2;

import prirono.util.FileIo;

public class ReaderCloser implements Runnable {
    final CpuSampler sampler;

    ReaderCloser(CpuSampler sampler) {
        this.sampler = sampler;
    }

    @Override
    public void run() {
        FileIo.close(CpuSampler.readerOf(this.sampler));
        CpuSampler.setReader(this.sampler, null);
    }
}
