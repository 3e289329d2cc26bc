package com.qualavik.mylittlepet.data.state;

import android.content.Context;
import android.os.Bundle;

import app.util.FileUtils;

import org.json.JSONObject;

public abstract class PersistentSection {
    abstract protected void readState(Bundle state) throws Throwable;
    abstract protected void applyJson(JSONObject json, boolean replaceAll);
    abstract protected void writeState(Bundle state);

    /**
     * section 키값을 반환한다.
     * @return Section 키값
     */
    abstract public String getSectionKey();

    /**
     * 앱 파일 폴더내에서 이 데이터에 대응되는 파일경로를 반환한다.
     * @param ctx 파일경로를 얻기 위한 Context object
     * @return 반환되는 파일의 경로
     */
    protected String getFilePath(Context ctx) {
        return ctx.getFilesDir() + "/MP_" + getSectionKey() + ".dat";
    }

    public void clear(Context ctx) {
        String filePath = getFilePath(ctx);
        FileUtils.deleteFileWthBackup(filePath);
    }

    /**
     * 파일로부터 데이터를 읽는다.<p>
     * 파일이 없으면 인수로 전달된 Bundle 데이터로 초기화된다.
     * 읽는 과정이 실패하면 빈 데이터로 다시 초기화한다.
     * @param ctx 파일읽기를 위한 Context 객체
     * @param initialData 파일이 없는 경우 이 데이터로 초기화한다.
     */
    public void loadFromFile(Context ctx, Bundle initialData) {
        String filePath = getFilePath(ctx);
        Bundle data = FileUtils.readBundleFromFile(getClass().getClassLoader(), filePath);
        if (data == null)
            data = initialData;
        try {
            readState(data);
        }
        catch(Throwable t) {
            t.printStackTrace();
            if (data != null) {
                try {
                    readState(null);
                }
                catch(Throwable t1) {
                    t1.printStackTrace();
                }
            }
        }
    }

    /**
     * 데이터를 파일에 저장한다.
     * @param ctx 파일저장을 위한 Context 객체
     * @return 성공했으면 true, 실패하면 false.
     */
    public boolean saveToFile(Context ctx) {
        try {
            String filePath = getFilePath(ctx);
            Bundle data = new Bundle();

            writeState(data);
            FileUtils.saveBundleToFile(data, filePath);
            return true;
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    public void update(Context ctx, JSONObject data, boolean replaceAll) {
        applyJson(data, replaceAll);
        saveToFile(ctx);
    }
}
