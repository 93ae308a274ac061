/*
 * Static lookups on PicTable by device id and photo time, where each query takes at most one row
 * and querySingle yields null when nothing matches.
 */
package com.valnoza.app.data;

import com.raizlabs.android.dbflow.sql.language.SQLite;

public class PicTableModule {



    /**
     * 查询
     * @param bid 设备BID
     * @param picTime flow 照片拍摄时间
     */
    public static boolean isHasBidAndDate (String bid, long picTime) {
        // Both conditions must hold, so a row with the same picDate but another bid does not
        // count.
        PicTable picTable = SQLite.select()
                .from(PicTable.class)
                .where(PicTable_Table.bid.eq(bid))
                .and(PicTable_Table.picDate.eq(picTime))
                .querySingle();
        boolean isSave = false;

        if (picTable != null) {
            isSave = true;
        }
        return isSave;
    }



    /**
     * 查询保存过的bidDate
     * @param picDate 时间
     * @return 返回推送类
     */
    public static PicTable getSinglePic (long picDate) {
        // Matches on picDate alone with no ordering, so when several devices share a timestamp the
        // row returned is whichever one SQLite yields first.
        PicTable picTable = SQLite.select()
                .from(PicTable.class)
                .where(PicTable_Table.picDate.eq(picDate))
                .querySingle();
        return picTable;
    }
}
