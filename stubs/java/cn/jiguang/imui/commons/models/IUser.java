// Stand-in for the Aurora IMUI chat library (cn.jiguang.imui), which the registry does not serve:
// only the members this app calls.
package cn.jiguang.imui.commons.models;

/**
 * The author of a message.
 */
public interface IUser {

    String getId();

    String getDisplayName();

    String getAvatarFilePath();
}
