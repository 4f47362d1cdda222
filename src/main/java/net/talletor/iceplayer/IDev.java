/*
 * Declares two lookups that each return a Dev_MountInfo.DevInfo, one per storage location.
 */
package net.talletor.iceplayer;

interface IDev {
    /** 得到内置SD卡设备信息 */
	public Dev_MountInfo.DevInfo getInternalInfo();
	

    /** 得到外置SD卡设备信息 */
	public Dev_MountInfo.DevInfo getExternalInfo();
}
