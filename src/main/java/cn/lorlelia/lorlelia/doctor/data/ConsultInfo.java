/*
 * Holds one consultation or one reply, with replies nested as further instances in replyList. Only
 * userGuid, doctorGuid, content, replyTo and sendType have setters; the other fields get values
 * only through reflection-based mapping, such as JsonUtils, where field names are the JSON keys.
 */
package cn.lorlelia.lorlelia.doctor.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 咨询，回复也用同一个对象
 */
public class ConsultInfo {

	// 主键
	private String guid;
	// 患者主键
	private String userGuid;
	// 医生主键
	private String doctorGuid;
	// 患者姓名
	private String userName;
	// 患者头像地址
	private String userIcon;
	// 标题
	private String title;
	// 内容
	private String content;
	// 时间
	private String time;
	// 回复的咨询主键
	private String replyTo;
	// 状态，3为已终止
	private int status;
	// 患者年龄
	private int age;
	// 患者性别，2为女
	private int gender;
	// 发送方，1为患者，2为医生
	private int sendType;
	// 图片地址
	private List<String> iconList = new ArrayList<String>();
	// 回复列表
	private List<ConsultInfo> replyList = new ArrayList<ConsultInfo>();

	public String getGuid() {
		return guid;
	}

	public String getUserGuid() {
		return userGuid;
	}

	public void setUserGuid(String userGuid) {
		this.userGuid = userGuid;
	}

	public void setDoctorGuid(String doctorGuid) {
		this.doctorGuid = doctorGuid;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public int getStatus() {
		return status;
	}

	public int getAge() {
		return age;
	}

	public int getGender() {
		return gender;
	}

	public int getSendType() {
		return sendType;
	}

	public void setSendType(int sendType) {
		this.sendType = sendType;
	}

	/**
	 * Both lists start empty on construction, and the getters return the live lists, so adding to
	 * a returned list changes this object.
	 */
	public List<String> getIconList() {
		return iconList;
	}

	public List<ConsultInfo> getReplyList() {
		return replyList;
	}
}
