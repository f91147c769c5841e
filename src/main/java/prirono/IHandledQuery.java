package prirono;

/**
 * A directory query element that takes the answer the dirserver gave for it.
 */
public interface IHandledQuery {
    void write(TimedXmlNode node);
}
