package net.talletor.iceplayer;

/** 存储设备的挂载信息(IDev所用的类型) */
public class Dev_MountInfo {

	/** 一个存储设备的信息 */
	public static class DevInfo {
	}
}
