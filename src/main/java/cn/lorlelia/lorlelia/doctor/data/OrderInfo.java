package cn.lorlelia.lorlelia.doctor.data;

/**
 * 订单
 */
public class OrderInfo {

	// 主键
	private String guid;
	// 医生主键
	private String doctorGuid;
	// 患者姓名
	private String patientName;
	// 患者电话
	private String patientPhone;
	// 服务名称
	private String serviceTitle;
	// 描述
	private String description;
	// 预约时间
	private String orderTime;
	// 确认的时间
	private String confirmedTime;
	// 价格
	private double price;
	// 创建时间（毫秒）
	private long createTime;
	// 状态
	private int status;
	// 视频房间号，0为没有
	private int meetingID;

	/**
	 * Order record read through getters; setStatus is the only setter, so status is the one field
	 * changed locally, while the rest come from reflection-based mapping such as JsonUtils.
	 */
	public String getGuid() {
		return guid;
	}

	public String getDoctorGuid() {
		return doctorGuid;
	}

	public String getPatientName() {
		return patientName;
	}

	public String getPatientPhone() {
		return patientPhone;
	}

	public String getServiceTitle() {
		return serviceTitle;
	}

	public String getDescription() {
		return description;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public String getConfirmedTime() {
		return confirmedTime;
	}

	public double getPrice() {
		return price;
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getMeetingID() {
		return meetingID;
	}
}
