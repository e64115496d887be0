/*
 * Turns a crash into a send intent carrying the full stack trace, launched from the held activity,
 * and then kills its own process.
 */
package com.taldavio.internetspeedtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Offers the stack trace of an uncaught exception as an e-mail, then ends the process as Android
 * does after a crash. The user picks the recipient in the mail app.
 */
public class ThrowExceptionToEmail implements Thread.UncaughtExceptionHandler {
    private Activity activity;

    public ThrowExceptionToEmail(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        // printStackTrace writes into the StringWriter, so the trace and its causes become the
        // mail body.
        throwable.printStackTrace(new PrintWriter(stackTrace));

        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_SUBJECT, StringStaticResource.packageName + " crash report");
        email.putExtra(Intent.EXTRA_TEXT, stackTrace.toString());
        // The intent is handed over before killProcess, which never returns, because the process
        // ends there.
        activity.startActivity(email);

        Process.killProcess(Process.myPid());
    }
}
