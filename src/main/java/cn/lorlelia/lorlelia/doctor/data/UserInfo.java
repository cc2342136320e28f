/*
 * Holds the signed-in user, both as the local record and as request bodies. Fields without
 * setters, such as phoneNum, iconPath and inviteCode, get values only through reflection-based
 * mapping, for example JsonUtils or the xUtils database; id and userName have no accessors at all.
 */
package cn.lorlelia.lorlelia.doctor.data;

/**
 * 登录用户，本地存一条（DBUtils）
 */
public class UserInfo {

	// 本地数据库主键
	private int id;
	// 用户主键
	private String guid;
	// 对应的医生主键
	private String doctorGuid;
	// 手机号
	private String phoneNum;
	// 密码
	private String password;
	// 旧密码，只在修改密码的请求里用
	private String oldPassword;
	// 用户名
	private String userName;
	// 真实姓名
	private String realName;
	// 显示名
	private String displayName;
	// 医院
	private String hospital;
	// 科室
	private String department;
	// 职称
	private String title;
	// 服务器上的头像地址
	private String iconPath;
	// 本地头像文件
	private String localPath;
	// 医生资料里的头像地址，只在本地用
	private String doctorIconPath;
	// 邀请码
	private String inviteCode;
	// 用户类型，2为医生
	private int userType;
	// 请求里的用户类型
	private int type;
	// 性别，2为女
	private int gender;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getDoctorGuid() {
		return doctorGuid;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Left null, the key stays out of requests that are not password changes, because Gson skips
	 * null fields.
	 */
	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getHospital() {
		return hospital;
	}

	public void setHospital(String hospital) {
		this.hospital = hospital;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIconPath() {
		return iconPath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getDoctorIconPath() {
		return doctorIconPath;
	}

	public void setDoctorIconPath(String doctorIconPath) {
		this.doctorIconPath = doctorIconPath;
	}

	public String getInviteCode() {
		return inviteCode;
	}

	public int getUserType() {
		return userType;
	}

	/**
	 * userType and type are separate fields: setType fills the request value, which has no getter,
	 * while userType can be read back.
	 */
	public void setUserType(int userType) {
		this.userType = userType;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getGender() {
		return gender;
	}

	/**
	 * Defaults to 0 when never set, which differs from 2 for female.
	 */
	public void setGender(int gender) {
		this.gender = gender;
	}
}
