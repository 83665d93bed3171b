/*
 * Holder for one row of the variable list. The value is fixed at construction, while the name can
 * still be changed through setName. As an Entity, it always reports the Variable type and that it
 * has a name.
 */
package net.ixletro.android.tasker;

/**
 * A user variable as the variable list shows it: its name (%Name) and value.
 */
public class Variable implements Entity {

	private String name;
	private final String value;

	public Variable(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public final EntityType getEntityType() { return EntityType.Variable; }

	public final boolean hasName() { return true; }

	public final String getName() { return name; }

	public final void setName(String name) { this.name = name; }

	public final String getValue() { return value; }
}
