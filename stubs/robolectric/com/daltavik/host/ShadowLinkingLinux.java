/*
 * The host's part (Robolectric), not the app's: under Robolectric android.system.Os.symlink ends
 * in libcore.io.Linux's native symlink, which does nothing. This makes the real link, as Android
 * does. Robolectric's own shadow of that class (ShadowLinux) is extended, not replaced; its
 * shadow of android.system.Os is final, so the link is made one step further down.
 */
package com.daltavik.host;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class ShadowLinkingLinux extends ShadowLinux {
    @Implementation
    protected void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (FileAlreadyExistsException e) {
            throw new ErrnoException("symlink", OsConstants.EEXIST);
        } catch (IOException e) {
            throw new ErrnoException("symlink", OsConstants.EIO);
        }
    }
}
