package com.minetra.core.interfaces;

/**
 * object reflecting options of the deserialization
 *
 *
 */
public interface MinetraDeserializeOptionsIf {

  /**
   * get maximum bytes allowed to be used, this value will only be used when indexes need to be added
   * @return maximum bytes allowed to be used, this will only be used when indexes need to be added.
   * default: 32M
   */
  public long getIndexAdderMaxBytesUsed();

  /**
   * set the maximum bytes allowed to be used, this value will only be used when indexes need to be added
   * @param indexAdderMaxBytesUsed
   */
  public void setIndexAdderMaxBytesUsed(long indexAdderMaxBytesUsed);
}
