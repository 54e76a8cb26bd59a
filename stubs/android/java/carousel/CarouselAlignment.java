// Stand-in for the CarouselView library's offset type (library not served); only the values called.
package carousel;

/** Where a slide rests after a swipe: centred in the view, or at its start edge. */
public enum CarouselAlignment {
    CENTER,
    START
}
