/*
 * Holds an unchangeable link from a scene element to either a task, by id, or a scene, by name.
 * Each public constructor fixes the link type and leaves the other target empty (-1 or null).
 * equals and hashCode cover all three fields, so two links are equal only when type, task id and
 * scene name all match, and two null names count as equal.
 */
package net.ixletro.android.tasker;

/**
 * A link from a scene element to a task it runs (or another scene it shows).
 */
public class SceneLink {

	private final LinkType type;
	private final int taskId;
	private final String sceneName;

	public SceneLink(int taskId) { this(LinkType.Task, taskId, null); }

	public SceneLink(String sceneName) { this(LinkType.Scene, -1, sceneName); }

	private SceneLink(LinkType type, int taskId, String sceneName) {
		this.type = type;
		this.taskId = taskId;
		this.sceneName = sceneName;
	}

	public final LinkType getTargetType() { return type; }

	public final int getTaskId() { return taskId; }

	public final String getSceneName() { return sceneName; }

	@Override
	public boolean equals(Object o) {
		return o instanceof SceneLink && ((SceneLink) o).type == type && ((SceneLink) o).taskId == taskId
				&& (sceneName == null ? ((SceneLink) o).sceneName == null : sceneName.equals(((SceneLink) o).sceneName));
	}

	@Override
	public int hashCode() { return type.hashCode() * 31 + taskId + (sceneName == null ? 0 : sceneName.hashCode()); }
}
