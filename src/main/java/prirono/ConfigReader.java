package prirono;

/**
 * Marks a class that reads settings from configuration XML.
 */
public interface ConfigReader {
}
