/*
 * Caps the base service's running tasks at five.
 */
package com.dalritec.bqcalendar;

import com.dalritec.bquick.BqService;

public class SrlService extends BqService {
    @Override
    protected int getRunningTaskMaxCount() {
        return 5;
    }
}
