package unnamed;

/**
 * How the image viewer asks for an image at full size: the suffix goes right after each
 * occurrence of the token (the image file's extension) in its address.
 */
public final class ImageViewerUrl {
    /**
     * Both values are plain text. Changing the token changes which addresses get the full-size
     * suffix.
     */
    public static final String TOKEN = ".png";
    public static final String SUFFIX = "?size=full";
}
