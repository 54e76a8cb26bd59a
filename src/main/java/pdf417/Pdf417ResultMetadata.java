/*
 * Mutable holder for one PDF417 segment's index, file name, last-segment flag and extra ids, each
 * set through its own setter. setExtraIds stores the array reference it is given, not a copy.
 */
package pdf417;

public final class Pdf417ResultMetadata {
  private int segmentIndex;
  private String fileName;
  private boolean lastSegment;
  private int[] extraIds;

  public void setSegmentIndex(int segmentIndex) {
    this.segmentIndex = segmentIndex;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setLastSegment(boolean lastSegment) {
    this.lastSegment = lastSegment;
  }

  public void setExtraIds(int[] extraIds) {
    this.extraIds = extraIds;
  }
}
