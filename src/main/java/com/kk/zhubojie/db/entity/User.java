/*
 * Parcelable user record whose fields match the users table columns. UserDao fills it from a
 * cursor and writes it back, and the Parcel methods let it cross component boundaries.
 * writeToParcel and CREATOR.readUser must handle the fields in the same order and with the same
 * types, because a Parcel carries no field names. A new field therefore needs a matching line in
 * both methods, in clear, and in both DAO mappings. Identity for equals and hashCode rests on
 * userId alone.
 */
package com.kk.zhubojie.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

	// Main user info.
	private int userId;
	private String nickname;
	private String contact;
	private String userHeadUrl;
	private String gender;
	private int age;
	private String sessionId;
	private String createAt;
	private String modifiedAt;
	private String sessionExpiresTime;
	private String accessToken;
	private String userIp;
	private int userType;
	private String userDescription;
	private int anchorId;
	private String anchorPlatName;
	private String thirdOpenId;
	private String thirdPartnerId;
	private int followingAnchorCount;
	private int noticeCount;
	private int messageCount;
	private String inviteCode;
	private int likeCount;
	private int followerCount;
	private String playNotifyStatus;
	private String playStartTime;
		
	/**
	 * Returns 0 because the parcel holds only ints and strings and no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here is the wire format: 26 values, each an int or a string, which readUser must
	 * consume in exactly this sequence. Swapping two string fields would still read without error
	 * but would put the values into the wrong fields.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(userId);
		out.writeString(nickname);
		out.writeString(contact);
		out.writeString(userHeadUrl);
		out.writeString(gender);		
		out.writeInt(age);
		out.writeString(sessionId);
		out.writeString(createAt);
		out.writeString(modifiedAt);
		out.writeString(sessionExpiresTime);
		out.writeString(accessToken);
		out.writeString(userIp);
		out.writeInt(userType);
		out.writeString(userDescription);
		out.writeInt(anchorId);
		out.writeString(anchorPlatName);
		out.writeString(thirdOpenId);
		out.writeString(thirdPartnerId);
		out.writeInt(followingAnchorCount);
		out.writeInt(noticeCount);
		out.writeInt(messageCount);
		out.writeString(inviteCode);
		out.writeInt(likeCount);
		out.writeInt(followerCount);
		out.writeString(playNotifyStatus);
		out.writeString(playStartTime);
	}

	/**
	 * Android locates this creator by reflection under the fixed name CREATOR, so it must stay
	 * public, static, final and named exactly this.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			return readUser(in);
		}

		@Override
		public User[] newArray(int size) {
			return newUserArray(size);
		}

		// Assigns the private fields directly, which is allowed because this anonymous class is
		// nested in User. Each read mirrors the write at the same position in writeToParcel.
		public User readUser(Parcel in) {
			User user = new User();
			user.userId = in.readInt();
			user.nickname = in.readString();
			user.contact = in.readString();
			user.userHeadUrl = in.readString();
			user.gender = in.readString();
			user.age = in.readInt();
			user.sessionId = in.readString();
			user.createAt = in.readString();
			user.modifiedAt = in.readString();
			user.sessionExpiresTime = in.readString();
			user.accessToken = in.readString();
			user.userIp = in.readString();
			user.userType = in.readInt();
			user.userDescription = in.readString();
			user.anchorId = in.readInt();
			user.anchorPlatName = in.readString();
			user.thirdOpenId = in.readString();
			user.thirdPartnerId = in.readString();
			user.followingAnchorCount = in.readInt();
			user.noticeCount = in.readInt();
			user.messageCount = in.readInt();
			user.inviteCode = in.readString();
			user.likeCount = in.readInt();
			user.followerCount = in.readInt();
			user.playNotifyStatus = in.readString();
			user.playStartTime = in.readString();
			return user;  
		}
		  
		// Returns an array of the given length whose slots are all null; the parcel code fills
		// them in.
		public User[] newUserArray(int size) {
			return new User[size];
		}
	};

	/**
	 * Resets every field, but sets userType to -1 while a freshly constructed User has 0. A
	 * cleared user and a new User therefore differ in that one field.
	 */
	public void clear() {
		userId = 0;
		nickname = null;
		contact = null;
		userHeadUrl = null;
		gender = null;
		age = 0;
		sessionId = null;
		createAt = null;
		modifiedAt = null;
		sessionExpiresTime = null;
		accessToken = null;
		userIp = null;
		userType = -1;
		userDescription = null;
		anchorId = 0;
		anchorPlatName = null;
		thirdOpenId = null;
		thirdPartnerId = null;
		followingAnchorCount = 0;
		noticeCount = 0;
		messageCount = 0;
		inviteCode = null;
		likeCount = 0;
		followerCount = 0;
		playNotifyStatus = null;
		playStartTime = null;
	}

	/**
	 * Leaves ints at 0 and strings at null; both readUser and cursorToUsers start from this and
	 * then set every field.
	 */
	public User() {}

	/**
	 * Prints every field, including session and token values, in declaration-like order.
	 */
	public String toString()
	{
		return "User: userid=" + userId + " userName=" + nickname + " headUrl=" + userHeadUrl + " contact=" + contact
				+ " sex=" + gender + " age=" + age + " sessionId=" + sessionId
				+ " create_at=" + createAt + " modified_at=" + modifiedAt
				+ "sessionExpiresTime=" + sessionExpiresTime
				+ " accessToken=" + accessToken
				+ " ip=" + userIp
				+ " userType=" + userType
				+ " description=" + userDescription
				+ " anchorId=" + anchorId
				+ " platFromType=" + anchorPlatName
				+ " thirdIpenId=" + thirdOpenId
				+ " thirdPartnerId=" + thirdPartnerId
				+ " followingAnchorCount=" + followingAnchorCount
				+ " noticeCount=" + noticeCount
				+ " messageCount=" + messageCount
				+ " inviteCode=" + inviteCode
				+ " likeCount=" + likeCount
				+ " followerCount=" + followerCount
				+ " playNotifyStatus=" + playNotifyStatus
				+ " playStartTime=" + playStartTime;
	}

	/**
	 * Compares userId only, so two users with id 7 but different nicknames are equal.
	 */
	@Override
	public boolean equals(Object o) {
		return userId == ((User) o).userId;
	}

	@Override
	public int hashCode() {
		// Uses userId directly as the hash, which matches equals, so a HashSet keeps one User per
		// id.
		return userId;
	}
	
	public int getUserId() {
		return userId;
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserHeadUrl() {
		return userHeadUrl;
	}

	public void setUserHeadUrl(String userHeadUrl) {
		this.userHeadUrl = userHeadUrl;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}
	
	public int getAge() {
		return age;
	}
	
	public void setAge(int age) {
		this.age = age;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getSessionId() {
		return sessionId;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getCreateAt() {
		return createAt;
	}

	public void setCreateAt(String createAt) {
		this.createAt = createAt;
	}

	public String getSessionExpiresTime() {
		return sessionExpiresTime;
	}

	public void setSessionExpiresTime(String sessionExpiresTime) {
		this.sessionExpiresTime = sessionExpiresTime;
	}

	public String getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(String modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	public String getAnchorPlatName() {
		return anchorPlatName;
	}

	public void setAnchorPlatName(String anchorPlatName) {
		this.anchorPlatName = anchorPlatName;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getUserIp() {
		return userIp;
	}

	public void setUserIp(String userIp) {
		this.userIp = userIp;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public String getUserDescription() {
		return userDescription;
	}

	public void setUserDescription(String userDescription) {
		this.userDescription = userDescription;
	}

	public int getAnchorId() {
		return anchorId;
	}

	public void setAnchorId(int anchorId) {
		this.anchorId = anchorId;
	}

	public String getThirdOpenId() {
		return thirdOpenId;
	}

	public void setThirdOpenId(String thirdOpenId) {
		this.thirdOpenId = thirdOpenId;
	}

	public String getThirdPartnerId() {
		return thirdPartnerId;
	}

	public void setThirdPartnerId(String thirdPartnerId) {
		this.thirdPartnerId = thirdPartnerId;
	}

	public int getFollowingAnchorCount() {
		return followingAnchorCount;
	}

	public void setFollowingAnchorCount(int followingAnchorCount) {
		this.followingAnchorCount = followingAnchorCount;
	}

	public int getNoticeCount() {
		return noticeCount;
	}

	public void setNoticeCount(int noticeCount) {
		this.noticeCount = noticeCount;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}

	public String getInviteCode() {
		return inviteCode;
	}

	public void setInviteCode(String inviteCode) {
		this.inviteCode = inviteCode;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getFollowerCount() {
		return followerCount;
	}

	public void setFollowerCount(int followerCount) {
		this.followerCount = followerCount;
	}

	public String getPlayNotifyStatus() {
		return playNotifyStatus;
	}

	public void setPlayNotifyStatus(String playNotifyStatus) {
		this.playNotifyStatus = playNotifyStatus;
	}

	public String getPlayStartTime() {
		return playStartTime;
	}

	public void setPlayStartTime(String playStartTime) {
		this.playStartTime = playStartTime;
	}
}
