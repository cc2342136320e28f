/*
 * Read-only doctor profile: there are no setters, so values arrive only through reflection-based
 * mapping such as JsonUtils, with field names as JSON keys.
 */
package cn.lorlelia.lorlelia.doctor.data;

/**
 * 医生资料
 */
public class DoctorInfo {

	// 主键
	private String guid;
	// 姓名
	private String displayName;
	// 医院
	private String hospitalName;
	// 科室
	private String departmentName;
	// 简介
	private String introduction;
	// 擅长
	private String authSpeciality;
	// 职称
	private String certification;
	// 学术职称
	private String academicTitle;
	// 头像地址
	private String iconPath;
	// 性别，2为女
	private int gender;

	public String getDisplayName() {
		return displayName;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public String getIntroduction() {
		return introduction;
	}

	public String getAuthSpeciality() {
		return authSpeciality;
	}

	public String getCertification() {
		return certification;
	}

	public String getAcademicTitle() {
		return academicTitle;
	}

	public String getIconPath() {
		return iconPath;
	}

	public int getGender() {
		return gender;
	}
}
