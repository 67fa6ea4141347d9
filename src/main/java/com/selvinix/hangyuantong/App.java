package com.selvinix.hangyuantong;

import android.app.Application;
import android.content.Context;

/** 应用入口：留一份 application context 给 CredStore 这类静态工具用。 */
public class App extends Application {

    private static volatile Context ctx;

    @Override
    public void onCreate() {
        super.onCreate();
        ctx = getApplicationContext();
    }

    /** application context；应用还没起来时为 null。 */
    static Context ctx() { return ctx; }
}
