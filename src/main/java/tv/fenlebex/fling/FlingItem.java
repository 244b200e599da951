/*
 * Holds the title, content type, duration and optional resume position that FlingView passes to
 * FlingManager.flingContent; the three-argument constructor leaves resumePosition null.
 */
package tv.fenlebex.fling;

import tv.fenlebex.library.managers.media.api.model.ContentType;

public class FlingItem {

  public String title;
  public ContentType media;
  public Long resumePosition;
  public Long duration;

  public FlingItem(String title, ContentType media, Long duration) {
    this(title, media, duration, null);
  }

  public FlingItem(String title, ContentType media, Long duration, Long resumePosition) {
    this.title = title;
    this.media = media;
    this.resumePosition = resumePosition;
    this.duration = duration;
  }
}
