/*
 * Local replacement for the outside library class it.arubapec.ca.utils.LockApplication: only the
 * member this project calls.
 */
package it.arubapec.ca.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class LockApplication {

    /**
     * Takes an exclusive lock on the file, created if missing, held until the process ends, when
     * the file is deleted. False when another process (or an earlier call) holds it.
     */
    public static synchronized boolean lockInstance(String lockFilePath) throws IOException {
        File file = new File(lockFilePath);
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        FileLock fileLock;
        try {
            fileLock = raf.getChannel().tryLock();
        } catch (OverlappingFileLockException e) {
            fileLock = null;
        }
        if (fileLock == null) {
            raf.close();
            return false;
        }
        FileLock lock = fileLock;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                lock.release();
                raf.close();
                file.delete();
            } catch (IOException e) {
                // the process is ending: the OS drops the lock anyway
            }
        }));
        return true;
    }
}
