package cn.lorlelia.lorlelia.doctor.data;

import java.util.List;

/**
 * 处方
 */
public class PrescriptionInfo {

	// 主键
	private String guid;
	// 处方编号
	private String prescriptionID;
	// 诊断
	private String diagnose;
	// 患者主键
	private String userGuid;
	// 患者姓名
	private String patientName;
	// 患者电话
	private String patientPhone;
	// 医生主键
	private String doctorGuid;
	// 配送方式
	private int deliveryType;
	// 患者性别
	private int gender;
	// 患者年龄
	private int age;
	// 药物列表
	private List<PrescriptionDrugInfo> prescriptionDrugList;

	/**
	 * Write-only prescription payload: every field has a setter and none has a getter, so it is
	 * filled locally and read only by reflection-based serialization such as JsonUtils.java2Json.
	 */
	public void setPrescriptionID(String prescriptionID) {
		this.prescriptionID = prescriptionID;
	}

	public void setDiagnose(String diagnose) {
		this.diagnose = diagnose;
	}

	public void setUserGuid(String userGuid) {
		this.userGuid = userGuid;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public void setPatientPhone(String patientPhone) {
		this.patientPhone = patientPhone;
	}

	public void setDoctorGuid(String doctorGuid) {
		this.doctorGuid = doctorGuid;
	}

	/**
	 * Int fields that are never set serialize as 0 instead of being left out.
	 */
	public void setDeliveryType(int deliveryType) {
		this.deliveryType = deliveryType;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setAge(int age) {
		this.age = age;
	}

	/**
	 * The given list reference is stored as is and stays null until this is called; Gson leaves a
	 * null field out of the JSON.
	 */
	public void setPrescriptionDrugList(List<PrescriptionDrugInfo> prescriptionDrugList) {
		this.prescriptionDrugList = prescriptionDrugList;
	}
}
