/*
 * Holds one drug entry of a prescription as five string fields and can be passed between
 * components as a Parcelable. writeToParcel and the Parcel constructor must use the same field
 * order: guid, prescriptionGuid, drugName, drugCount and instruction.
 */
package cn.lorlelia.lorlelia.doctor.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 处方里面的药物对象
 */
public class PrescriptionDrugInfo implements Parcelable {

	// 主键
	private String guid;
	// 对应处方的主键
	private String prescriptionGuid;
	// 药名
	private String drugName;
	// 药数量
	private String drugCount;
	// 使用说明
	private String instruction;
	public PrescriptionDrugInfo() {
	}
	
	/**
	 * Reads fields in the exact order writeToParcel writes them. Changing either order shifts
	 * values into the wrong fields.
	 */
	public PrescriptionDrugInfo(Parcel in) {
		guid = in.readString();
		prescriptionGuid = in.readString();
		drugName = in.readString();
		drugCount = in.readString();
		instruction = in.readString();
	}

	/**
	 * Android looks up this static CREATOR field to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<PrescriptionDrugInfo> CREATOR = new Creator<PrescriptionDrugInfo>() {
		@Override
		public PrescriptionDrugInfo[] newArray(int size) {
			return new PrescriptionDrugInfo[size];
		}

		@Override
		public PrescriptionDrugInfo createFromParcel(Parcel in) {
			return new PrescriptionDrugInfo(in);
		}
	};

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getPrescriptionGuid() {
		return prescriptionGuid;
	}

	public void setPrescriptionGuid(String prescriptionGuid) {
		this.prescriptionGuid = prescriptionGuid;
	}

	public String getDrugName() {
		return drugName;
	}

	public void setDrugName(String drugName) {
		this.drugName = drugName;
	}

	/**
	 * The count is kept as free text, and no numeric format is enforced here.
	 */
	public String getDrugCount() {
		return drugCount;
	}

	public void setDrugCount(String drugCount) {
		this.drugCount = drugCount;
	}

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(guid);
		dest.writeString(prescriptionGuid);
		dest.writeString(drugName);
		dest.writeString(drugCount);
		dest.writeString(instruction);
	}
}
