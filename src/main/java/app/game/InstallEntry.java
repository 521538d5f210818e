package app.game;

import java.util.Vector;

/** One of the server's settings, with the steps (ParamAttribute) it asks for. */
public final class InstallEntry {
	public String title;
	public String requestPath;
	public String value;
	public String configName;
	public String text;
	public String promptFlag;
	public String icon;
	public Vector steps;
}
