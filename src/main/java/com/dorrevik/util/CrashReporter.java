/*
 * Installs itself as the process-wide default uncaught-exception handler when the singleton is
 * first created, and keeps the handler that was set before. On a crash it queues the stack-trace
 * text on a single background thread for upload through ResRequest. It then sleeps one second and
 * passes the crash on to the earlier handler.
 */
package com.dorrevik.util;

import android.net.Uri;
import android.os.Process;

import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.api.ApiEndpoints;
import com.dorrevik.request.ResRequest;
import com.dorrevik.request.UrlBuilder;
import com.dorrevik.to.ResTO;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Collects and sends crash data to server.
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {

    /**
     * Field initializers run before the constructor body, so this captures the handler that was
     * set before this instance registers itself, not this instance.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private static CrashReporter instance = null;
    /**
     * One worker thread, so uploads run one at a time in the order they were queued.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private CrashReporter() {
        // Reporting only starts once getInstance() has been called.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Synchronized so that concurrent first calls create one instance and register the handler
     * once.
     */
    public static synchronized CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        new StringBuilder("thread = ").append(thread.getName()).append(", msg = ").append(ex.getLocalizedMessage());
        if (null != ex) {
            final Throwable exception = ex;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String crashContent = stackTraceToString(exception);
                    uploadCrash(crashContent);
                }
            });
        }
        try {
            // Gives the queued upload up to one second on the worker thread before control passes
            // on.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Placed in finally so the earlier handler still runs when the sleep is interrupted.
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * 采集并上传异常日志
     *
     * @param throwable 异常
     */
    private void submitCrash(Throwable throwable) {
        if (null == throwable) return;
        final Throwable exception = throwable;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String crashContent = stackTraceToString(exception);
                uploadCrash(crashContent);
            }
        });
    }

    /**
     * 获取异常堆栈的字符串表示形式
     *
     * @param throwable 异常
     * @return 字符串
     */
    private static String stackTraceToString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // Writes the full trace, including any causes, into the in-memory writer. Closing the
        // PrintWriter flushes it before the text is read.
        throwable.printStackTrace(printWriter);
        printWriter.close();
        return stringWriter.toString();
    }

    /**
     * 上传错误日志
     */
    private void uploadCrash(String crashContent) {
        // The whole trace text goes into the collect URI for the CC_CRASH endpoint.
        Uri uri = UrlBuilder.buildCollectUri(ApiEndpoints.CC_CRASH, crashContent);
        uri.toString();
        new ResRequest(uri, false, new DataCallback<ResTO>() {
            @Override
            public void onSuccess(ResTO result) {
                handleResult(result);
            }

            @Override
            public void onFailure(Throwable t) {
            }

            private void handleResult(ResTO result) {
                String msg = result.message;
            }
        }).execute();
    }

    /**
     * 杀死应用程序
     */
    private static void killApp() {
        Process.killProcess(Process.myPid());
        System.exit(1);
    }
}
