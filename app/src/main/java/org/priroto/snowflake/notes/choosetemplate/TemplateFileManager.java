/*
 * Mirrors the template packages bundled in the app's assets/template folder into a private
 * template directory on disk. A single lazily created instance holds an in-memory synced flag.
 * copyAssetTemplates raises that flag while copying each asset over. isUpToDate reports true only
 * when the flag is set and the asset names match the .template files on disk one to one.
 * TemplateLoader checks isUpToDate first and copies only when it is false.
 */
package org.priroto.snowflake.notes.choosetemplate;

import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.priroto.snowflake.notes.NotesApplication;
import org.priroto.snowflake.notes.template.skin.SkinLog;
import org.priroto.snowflake.notes.util.FileCopier;

/*文件管理类为单例*/
public final class TemplateFileManager {

    /**
     * Lives only in memory, so each new process starts unsynced, and isUpToDate returns false
     * until a copy has run.
     */
    private boolean synced = false;


    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call, and class
     * initialization makes that creation happen only once, even across threads.
     */
    private static class SingletonHolder{
        private static final TemplateFileManager instance = new TemplateFileManager();
    }

    private TemplateFileManager(){

    }

    public static TemplateFileManager getInstance(){
        return SingletonHolder.instance;
    }

    /**
     * Closes neither stream; callers close them. The total counts the bytes written, so a
     * 10,000-byte asset returns 10000 however the reads happen to split it.
     */
    public long copyStream(InputStream in,OutputStream out) throws IOException {
        long total = 0;
        byte[] buffer =new byte[4096];
        int n;
        //io中的read方法会一直阻塞直到该输入流返回了值
        while(( n = in.read(buffer)) != -1){

            //向字节输出流写入数据
            out.write(buffer,0,n);
            //读取了多少数据
            total += n;
        }
        return total;
    }


    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isUpToDate() {
        boolean upToDate = false;
        //首先获取应用封装的文件
        String[] assetNames = listAssetTemplates();

        if(assetNames != null){
            //File.list()系统遍历该目录下的所有文件(留意这个过滤参数)
            String[] diskNames = new File(getTemplateDir()).list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return dir != null && !TextUtils.isEmpty(filename) && filename.endsWith(".template");
                }
            });

            // Sorting both arrays lets Arrays.equals compare them as sets of names. For example,
            // assets [b.template, a.template] and disk [a.template, b.template] both become
            // [a.template, b.template] and match. A null disk listing never equals the non-null
            // asset array, so the result is false.
            Arrays.sort(assetNames);
            if(diskNames != null){
                Arrays.sort(diskNames);
            }
            upToDate = synced &&  Arrays.equals(assetNames,diskNames);
        }
        return upToDate;
    }

    public String [] listAssetTemplates(){
        AssetManager assetManager = NotesApplication.getAppContext().getAssets();
        String[] assetNames = null;
        try {
            // Leaves null when listing fails; isUpToDate then returns false and copyAssetTemplates
            // copies nothing.
            assetNames = assetManager.list("template");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return assetNames;
    }

    public String getTemplateDir(){
        //应用文件目录,存储私有数据
        File templateDir = new File(NotesApplication.getAppContext().getFilesDir(),"template");
        // Creates the directory on demand, so callers can use the returned path at once; the
        // result of mkdirs is only logged.
        if (!templateDir.exists() || !templateDir.isDirectory()){
            SkinLog.logDebug("template.mkdirs = " + templateDir.mkdirs());
        }
        return templateDir.getAbsolutePath();
    }




    boolean copyAssetTemplates() {
        AssetManager assetManager = NotesApplication.getAppContext().getAssets();
        String[] assetNames = null;
        //首先列出在assets/template下的所有文件
        try {
            assetNames = assetManager.list("template");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(assetNames != null){
            String targetDir = getTemplateDir();
            // The flag is raised before copying and lowered by any file that fails. The return
            // value is therefore true only if every asset copied, and the loop carries on past a
            // failure.
            setSynced(true);
            for(String template : assetNames){
                File fileTarget = new File(targetDir,template);
                if(fileTarget.exists() && fileTarget.isFile()){
                    boolean deleted = fileTarget.delete();
                    SkinLog.logDebug(fileTarget + " -> refresh existed template resource file -> " + deleted);
                }

                InputStream in = null;
                FileOutputStream out = null;

                try {

                    in = assetManager.open("template" + File.separator + template);

                    out =new FileOutputStream(fileTarget);

                    SkinLog.logDebug(template + "--Copy--> " + fileTarget);
                    copyStream(in,out);
                } catch (IOException e) {
                    e.printStackTrace();
                    setSynced(false);
                } finally {
                    FileCopier.closeQuietly(in,out);
                }
            }
        }
        return synced;
    }
}
