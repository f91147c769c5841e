/*
 * Carries one Block as a Payload; the constructor is private, so instances come only from wrap.
 */
package prirono.util;

/**
 * A payload holding a block.
 */
public final class BlockPayload implements Payload {

    public final Block block;

    private BlockPayload(final Block block) {
        this.block = block;
    }

    public static BlockPayload wrap(final Block block) {
        return new BlockPayload(block);
    }
}
