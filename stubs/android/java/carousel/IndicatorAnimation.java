// Stand-in for the CarouselView library's indicator animation type (library not served); only the values called.
package carousel;

/** How the page indicator moves; THIN_WORM draws the current page as a wider bar. */
public enum IndicatorAnimation {
    THIN_WORM
}
