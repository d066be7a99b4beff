/*
 * Resolves File objects by name in app storage and creates empty files when asked. getExternalFile
 * uses only the app's external "downloads" folder. getFile starts in the internal cache and moves
 * on each time creating the file throws: first to the external cache, then to internal files, then
 * to the external "data" folder. Both read the context from PSSignatureApplication, so it must be
 * available before any call.
 */
package hr.galbelix.pssignature.Classes;

import android.os.Environment;

import java.io.File;

public class LocalStore
{
    public static boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts, so a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static File getExternalFile(String StorageFileName, boolean Create) throws Exception
    {
        File Result = null;
        if (isExternalStorageWritable())
        {
            // This is the only folder tried; an existing file is returned as is.
            Result = new File(PSSignatureApplication.getAppContext().getExternalFilesDir("downloads"), StorageFileName);
            if (Result.exists())
            {
                return Result;
            } else if (Create)
            {
                try
                {
                    Result.createNewFile();
                    return Result;
                } catch (final Exception ea)
                {
                }
            }
        }

        // Result stays null only when external storage is not writable. If creating the file
        // throws, the exception is dropped and the uncreated path is still returned.
        if (Result == null)
            throw new Exception("Store lookup failed!");

        return Result;
    }

    /**
     * Every createNewFile exception is caught, so this returns the last path tried and does not
     * report which location was used.
     */
    public static File getFile(String StorageFileName, boolean Create) throws Exception
    {
        File Result = new File(PSSignatureApplication.getAppContext().getCacheDir(), StorageFileName);

        if (Result.exists())
        {
            return Result;
        } else if (Create)
        {
            try
            {
                // Only an exception moves to the next location; a false return keeps this path.
                Result.createNewFile();
            } catch (Exception e)
            {
                Result = new File(PSSignatureApplication.getAppContext().getExternalCacheDir(), StorageFileName);
                if (Result.exists())
                {
                    return Result;
                } else if (Create)
                {

                    try
                    {
                        Result.createNewFile();
                    } catch (Exception ex)
                    {
                        // The internal files directory is the third choice and is reached only
                        // after both cache locations have thrown.
                        Result = new File(PSSignatureApplication.getAppContext().getFilesDir(), StorageFileName);

                        if (Result.exists())
                        {
                            return Result;
                        } else if (Create)
                        {
                            try
                            {
                                Result.createNewFile();
                            } catch (Exception exx)
                            {
                                // When external storage is not writable, this last step is skipped
                                // and Result stays the internal files path.
                                if (isExternalStorageWritable())
                                {
                                    Result = new File(PSSignatureApplication.getAppContext().getExternalFilesDir("data"), StorageFileName);

                                    if (Result.exists())
                                    {
                                        return Result;
                                    } else if (Create)
                                    {

                                        try
                                        {
                                            Result.createNewFile();
                                        } catch (Exception exxx)
                                        {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return Result;
    }

}
