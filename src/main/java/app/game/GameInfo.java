/*
 * Plain data for one listed game; score starts at "0" and is shown as a player count.
 */
package app.game;

import java.util.Vector;

public final class GameInfo {
   public String title;
   public String author;
   public String category;
   public String summary;
   public String cover;
   public String score = "0";
   public String url;
   public Vector comments;
}
