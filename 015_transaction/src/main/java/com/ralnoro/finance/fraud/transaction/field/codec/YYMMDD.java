/*
 * Uses YYMMDDN's yyyyMMdd handling unchanged; only the constructor differs.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

public class YYMMDD extends YYMMDDN {
    YYMMDD(int offset, int w) {
        super(offset, w);
        assert w == 8 : w;
    }

}
