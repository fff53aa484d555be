package xDB_9_0_1;

/**
 * Text with a known text length and size.
 */
public interface SizedText extends TextSource {

  /**
   * The text length and getSize are separate measures of the same text.
   */
  public int getTextLength();
  
  public int getSize();
}
