/*
 * Row model for the PicTable table in BrivaroData, whose public fields the PicTable_Table adapter
 * reads and writes directly. id stays 0 until an insert assigns it, and isRead is a boxed Integer,
 * so unlike picDate it can hold null.
 */
package com.valnoza.app.data;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

@Table(database = BrivaroData.class)
public class PicTable extends BaseModel{

    @PrimaryKey(autoincrement = true)
    public long id;

    @Column
    public String name;//拍摄地点

    @Column
    public String bid;//设备id

    @Column
    public String fid;// 家庭id

    @Column
    public String pvid;// 照片id

    @Column
    public String picUrl; //图片地址

    @Column
    public String localPath;//图片本地地址

    @Column
    public Integer isRead;//是否读物 已读1 未读0

    @Column
    public long picDate;// 拍照时间

}
