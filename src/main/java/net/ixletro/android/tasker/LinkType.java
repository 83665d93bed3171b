/*
 * The two kinds of link target: a task or a scene.
 */
package net.ixletro.android.tasker;

/**
 * What a scene element links to.
 */
public enum LinkType {
	Task, Scene
}
