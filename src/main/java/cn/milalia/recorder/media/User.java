/*
 * Plain holder for the owner identity tied to a recorded MP4: uid defaulting to "0", nickname and
 * avatar path, none of them checked.
 */
package cn.milalia.recorder.media;

/**
 * 用户信息
 */
public class User {
	private String uid;
	private String nickName;
	private String avatarPath;
	
	public User() {
		uid = "0";
	}
	
	/**
	 * 创建的MP4文件信息中归属的用户的昵称
	 * @return 用户昵称
	 */
	public String getNickName() {
		return nickName;
	}

	/**
	 * 创建的MP4文件信息中归属的用户的昵称
	 * @param nickName 用户昵称
	 */
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * 创建的MP4文件信息中归属的用户的唯一ID，不设置将默认为“0”
	 * @return 用户唯一ID
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * 设置创建的MP4文件信息中归属的用户的唯一ID，不设置将默认为“0”
	 * @param uid 用户唯一ID
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * 头像路径
	 * @return 头像路径
	 */
	public String getAvatarPath() {
		return avatarPath;
	}

	/**
	 * 设置头像路径，设置路径可用性由设置者负责
	 * @param avatarPath 头像imageURL路径
	 */
	public void setAvatarUrl(String avatarPath) {
		// Stored in avatarPath, which getAvatarPath returns.
		this.avatarPath = avatarPath;
	}
	
}
