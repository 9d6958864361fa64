/*
 * Holds one door unit's configuration and status as a mutable bean. Every field is a String with a
 * plain getter and setter. There is no constructor logic, validation or derived value, so a field
 * stays null until its setter is called. Numbers, times and yes/no flags are all kept as text, so
 * callers must parse or compare them. No method reads one field to set another, so setters can be
 * called in any order.
 */
package com.brirolor.call.entity;

/**
 * equals and hashCode come from Object, so two instances holding the same values are still
 * unequal, and value-based lookups in sets or maps must key on a field such as id.
 */
public class EquipmentDoor {
	
	/**
	 * account and pwd are stored and returned exactly as set; nothing in this class encodes, trims
	 * or checks them.
	 */
	private String equipmentCode;//设备编码
	private String account;//命令用户名
	private String pwd;//命令密码
	private String equipmentIp;//设备IP
	/**
	 * creatTime, startTime and the other time fields are free text with no enforced format, so
	 * sorting them compares characters, not instants; for example "9:00" sorts after "10:00".
	 */
	private String creatTime;
	private String id;
	private String equipmentName;
	private String communityId;//社区ID
	private String equipmentNum;//门口机分机号
	private String equipmentType;//门口机类型
	/**
	 * getBell returns the whole joined value, such as "a.wav,b.wav"; splitting on commas is left
	 * to the caller, and the value is null if never set.
	 */
	private String bell;//铃声，多个逗号分隔
	/**
	 * Because the flag is a String, "1" has to be matched with equals rather than parsed, and any
	 * other text, such as "yes", is stored unchanged.
	 */
	private String isPlayImage;//是否显示图片,0:不显示;1:显示
	private String isPlayVideo;//是否显示视频,0:不显示 ;1:显示
	private String startTime;
	private String callPrority;//呼叫优先级
	private String mediaDay;//白天多媒体文件名(url相对路径)
	private String mediaNight;//夜晚多媒体文件名(url相对路径)
	/**
	 * The night window is held as four separate text parts. For example, 22:30 to 06:00 is stored
	 * as "22", "30", "06", "00". Nothing here checks the ranges or requires the start to come
	 * before the end, so a window crossing midnight is accepted.
	 */
	private String nightStartHour;//夜间开始时间-小时
	private String nightStartMinute;//夜间开始时间-分钟
	private String nightEndHour;//夜间结束时间-小时
	private String nightEndMinute;//夜间结束时间-分钟
	/**
	 * imageInterval and alarmTimeDelay carry no unit or range in this class; whatever text is set
	 * is returned as is.
	 */
	private String imageInterval;//传送图片间隔时间
	private String alarmTimeDelay;//告警延时
	private String systemPwd;//系统密码
	private String sharePwd;//共享密码
	private String talkName;
	private String talkPwd;
	private String volume;
	
	private String isClosed;//是否关闭

	private String modelNumber;//设备型号
	private String kernelVersion;//内核版本号
	private String softWareVersion;//软件版本号
	
	/**
	 * isOnline, isEnable and isNeedPwd have no allowed values defined here; the class does not
	 * restrict them to "0" or "1".
	 */
	private String isOnline;
	
	private String isEnable;
	
	private String isNeedPwd;
	
	private String calibrateTime;
	
	private String policeRecordId;
		
	private String lastOpenTime;
	
	private String openByIdcard;
	
	private String openByBluetooth;
	
	private String isDoorStateCheck;
	
	private String mac;
	private String creater;
	private String csid;
	private String accountSid;
	
	/**
	 * faceIp and facePwd are kept apart from equipmentIp and pwd; setting one pair never changes
	 * the other.
	 */
	private String faceIp;
	private String facePwd;
	
	private String vendor;

	public String getEquipmentName() {
		return equipmentName;
	}

	public void setEquipmentName(String equipmentName) {
		this.equipmentName = equipmentName;
	}

	public String getCommunityId() {
		return communityId;
	}

	public void setCommunityId(String communityId) {
		this.communityId = communityId;
	}

	public String getEquipmentNum() {
		return equipmentNum;
	}

	public void setEquipmentNum(String equipmentNum) {
		this.equipmentNum = equipmentNum;
	}

	public String getEquipmentType() {
		return equipmentType;
	}

	public void setEquipmentType(String equipmentType) {
		this.equipmentType = equipmentType;
	}

	

	public String getTalkName() {
		return talkName;
	}

	public void setTalkName(String talkName) {
		this.talkName = talkName;
	}

	/**
	 * Returns null for an instance whose setId was never called, since no default is assigned.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEquipmentCode() {
		return equipmentCode;
	}

	public void setEquipmentCode(String equipmentCode) {
		this.equipmentCode = equipmentCode;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getEquipmentIp() {
		return equipmentIp;
	}

	public void setEquipmentIp(String equipmentIp) {
		this.equipmentIp = equipmentIp;
	}

	public String getCsid() {
		return csid;
	}

	public void setCsid(String csid) {
		this.csid = csid;
	}

	/**
	 * Under JavaBeans naming, this getter exposes the property as creatTime, spelled like the
	 * field.
	 */
	public String getCreatTime() {
		return creatTime;
	}

	public void setCreatTime(String creatTime) {
		this.creatTime = creatTime;
	}

	public String getTalkPwd() {
		return talkPwd;
	}

	public void setTalkPwd(String talkPwd) {
		this.talkPwd = talkPwd;
	}

	/**
	 * Returns the raw comma-joined string, not a list.
	 */
	public String getBell() {
		return bell;
	}

	public void setBell(String bell) {
		this.bell = bell;
	}

	public String getMediaDay() {
		return mediaDay;
	}

	public void setMediaDay(String mediaDay) {
		this.mediaDay = mediaDay;
	}

	public String getMediaNight() {
		return mediaNight;
	}

	public void setMediaNight(String mediaNight) {
		this.mediaNight = mediaNight;
	}

	/**
	 * All four night-window getters return text; an hour such as "7" and "07" are different
	 * strings here.
	 */
	public String getNightStartHour() {
		return nightStartHour;
	}

	public void setNightStartHour(String nightStartHour) {
		this.nightStartHour = nightStartHour;
	}

	public String getNightStartMinute() {
		return nightStartMinute;
	}

	public void setNightStartMinute(String nightStartMinute) {
		this.nightStartMinute = nightStartMinute;
	}

	public String getNightEndHour() {
		return nightEndHour;
	}

	public void setNightEndHour(String nightEndHour) {
		this.nightEndHour = nightEndHour;
	}

	public String getNightEndMinute() {
		return nightEndMinute;
	}

	public void setNightEndMinute(String nightEndMinute) {
		this.nightEndMinute = nightEndMinute;
	}

	public String getIsPlayImage() {
		return isPlayImage;
	}

	public void setIsPlayImage(String isPlayImage) {
		this.isPlayImage = isPlayImage;
	}

	public String getIsPlayVideo() {
		return isPlayVideo;
	}

	public void setIsPlayVideo(String isPlayVideo) {
		this.isPlayVideo = isPlayVideo;
	}

	public String getImageInterval() {
		return imageInterval;
	}

	public void setImageInterval(String imageInterval) {
		this.imageInterval = imageInterval;
	}

	/**
	 * Under JavaBeans naming, the property exposed is callPrority, spelled like the field.
	 */
	public String getCallPrority() {
		return callPrority;
	}

	public void setCallPrority(String callPrority) {
		this.callPrority = callPrority;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getAlarmTimeDelay() {
		return alarmTimeDelay;
	}

	public void setAlarmTimeDelay(String alarmTimeDelay) {
		this.alarmTimeDelay = alarmTimeDelay;
	}

	public String getSystemPwd() {
		return systemPwd;
	}

	public void setSystemPwd(String systemPwd) {
		this.systemPwd = systemPwd;
	}

	public String getSharePwd() {
		return sharePwd;
	}

	public void setSharePwd(String sharePwd) {
		this.sharePwd = sharePwd;
	}

	public String getVolume() {
		return volume;
	}

	/**
	 * Accepts any text, including "" or non-numeric values, without a range check.
	 */
	public void setVolume(String volume) {
		this.volume = volume;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public String getKernelVersion() {
		return kernelVersion;
	}

	public void setKernelVersion(String kernelVersion) {
		this.kernelVersion = kernelVersion;
	}

	public String getSoftWareVersion() {
		return softWareVersion;
	}

	public void setSoftWareVersion(String softWareVersion) {
		this.softWareVersion = softWareVersion;
	}

	public String getIsClosed() {
		return isClosed;
	}

	public void setIsClosed(String isClosed) {
		this.isClosed = isClosed;
	}

	public String getIsOnline() {
		return isOnline;
	}

	public void setIsOnline(String isOnline) {
		this.isOnline = isOnline;
	}

	public String getIsEnable() {
		return isEnable;
	}

	public void setIsEnable(String isEnable) {
		this.isEnable = isEnable;
	}

	public String getIsNeedPwd() {
		return isNeedPwd;
	}

	public void setIsNeedPwd(String isNeedPwd) {
		this.isNeedPwd = isNeedPwd;
	}

	/**
	 * Returns calibrateTime as free text, with the same lack of format rules as the other time
	 * fields.
	 */
	public String getCalibrateTime() {
		return calibrateTime;
	}

	public void setCalibrateTime(String calibrateTime) {
		this.calibrateTime = calibrateTime;
	}

	public String getPoliceRecordId() {
		return policeRecordId;
	}

	public void setPoliceRecordId(String policeRecordId) {
		this.policeRecordId = policeRecordId;
	}

	/**
	 * lastOpenTime is only read back here; nothing in this class updates it when other fields
	 * change.
	 */
	public String getLastOpenTime() {
		return lastOpenTime;
	}

	public void setLastOpenTime(String lastOpenTime) {
		this.lastOpenTime = lastOpenTime;
	}

	public String getOpenByIdcard() {
		return openByIdcard;
	}

	public void setOpenByIdcard(String openByIdcard) {
		this.openByIdcard = openByIdcard;
	}

	public String getOpenByBluetooth() {
		return openByBluetooth;
	}

	public void setOpenByBluetooth(String openByBluetooth) {
		this.openByBluetooth = openByBluetooth;
	}

	public String getIsDoorStateCheck() {
		return isDoorStateCheck;
	}

	public void setIsDoorStateCheck(String isDoorStateCheck) {
		this.isDoorStateCheck = isDoorStateCheck;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getCreater() {
		return creater;
	}

	public void setCreater(String creater) {
		this.creater = creater;
	}

	/**
	 * accountSid and csid are separate fields with no link enforced between them.
	 */
	public String getAccountSid() {
		return accountSid;
	}

	public void setAccountSid(String accountSid) {
		this.accountSid = accountSid;
	}

	public String getFaceIp() {
		return faceIp;
	}

	public void setFaceIp(String faceIp) {
		this.faceIp = faceIp;
	}

	public String getFacePwd() {
		return facePwd;
	}

	public void setFacePwd(String facePwd) {
		this.facePwd = facePwd;
	}

	/**
	 * Returns vendor unchanged, or null if it was never set.
	 */
	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	
}
