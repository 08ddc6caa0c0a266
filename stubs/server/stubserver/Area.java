package stubserver;

/**
 * Stand-in plumbing, no outside counterpart: one area of a stub server. An area class registers
 * its routes on its server in its constructor, holds its own in-memory data and clears it in reset.
 */
public interface Area {
    void reset();
}
