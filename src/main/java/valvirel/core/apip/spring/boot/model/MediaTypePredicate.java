package valvirel.core.apip.spring.boot.model;

/**
 * Base of the consumes and produces conditions of a route; the package-private constructor keeps
 * subclasses to the two nested kinds below.
 */
public abstract class MediaTypePredicate {

  /**
   * Package-private, so only classes of this package, such as the two below, can extend it;
   * callers tell the kinds apart with instanceof.
   */
  MediaTypePredicate() {}

  /**
   * The media type must match; written as the media type itself.
   */
  public static final class Matches extends MediaTypePredicate {
    private final String mediaType;

    public Matches(String mediaType) {
      this.mediaType = mediaType;
    }

    public String getMediaType() {
      return mediaType;
    }
  }

  /**
   * The media type must not match; written as "!" followed by the media type.
   */
  public static final class NotMatches extends MediaTypePredicate {
    private final String mediaType;

    public NotMatches(String mediaType) {
      this.mediaType = mediaType;
    }

    public String getMediaType() {
      return mediaType;
    }
  }
}
