package app.game;

/** A parameter a setting asks for. */
public final class ParamAttribute {
	public String name;
	public String cname;
	public String value;
}
