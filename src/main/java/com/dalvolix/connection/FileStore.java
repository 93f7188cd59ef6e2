/*
 * Rebuilds multi-chunk files from a chunk index table. Each chunk is fetched through the session's
 * channel and appended to a new temporary file. The constructor scans the index once and records,
 * for each file id, the position where its chunk-id list begins. assemble and fetchFile later read
 * that list by absolute position, four bytes per entry, until the -1 terminator. assemble also
 * posts a progress event per chunk, and fetchFile fetches the id directly when it is not in the
 * index.
 */
package com.dalvolix.connection;

import com.dalvolix.transport.session.AbortException;
import com.dalvolix.util.Log2;
import com.dalvolix.util.TempFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileStore {
    private final String tag = getClass().getSimpleName();

    /**
     * Maps a file id, boxed as an Integer, to the index position of that file's first chunk id.
     */
    private Map offsets = new HashMap();

    private ChunkIndex index;

    private final AuthSession session;

    public FileStore(File table, AuthSession session) throws IOException {
        this.session = session;
        index = new ChunkIndex(this, table);

        // initialize offsets
        int fileCount = index.readNext();
        // Index layout as read here: a file count, then for each file its id followed by chunk ids
        // ending in -1. For example, 1, 7, 100, 101, -1 maps file 7 to the position of 100.
        for (int i = 0; i < fileCount; i++) {
            try {
                int fileId = index.readNext();
                // The position is taken after the id has been read, so it points at the first
                // chunk id, not at the file id.
                int offset = index.getPosition();

                while (index.readNext() != -1) {
                    // skip this file's chunk list up to its -1 terminator
                }

                offsets.put(fileId, offset);

            } catch (IOException ex) {
                // A read error stops the scan; files indexed so far stay available.
                break;
            }
        }
    }

    public File assemble(int fileId) throws IOException, AbortException {

        File re = null;
        Integer offset = (Integer)offsets.get(fileId);
        // An unknown file id returns null without fetching anything.
        if (offset != null) {

            re = TempFiles.newTempFile();

            FileOutputStream fos = new FileOutputStream(re);

            int current = offset;
            int len = 0;
            int total = 0;
            // A first pass counts the chunks so progress can report done out of total, e.g. three
            // chunk ids give events 1/3, 2/3 and 3/3.
            while (index.readAt(current) != -1) {
                current += 4;
                total++;
            }

            current = offset;
            int done = 0;
            int chunkId;
            while ((chunkId = index.readAt(current)) != -1) {
                // Each chunk arrives as its own file. It is copied into the output in index order
                // and then deleted.
                File chunkFile = this.session.getChannel().fetchFile(chunkId);
                FileInputStream is = new FileInputStream(chunkFile);
                byte[] buf = new byte[0x1000];

                while ((len = is.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }
                is.close();
                try {
                    boolean deleted = chunkFile.delete();
                    if (!deleted) {
                        Log2.log(tag, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ DELETE FAIL ");
                    }
                } catch (Exception ex) {}

                this.session.postEvent(TransferEventType.PROGRESS,
                              TransferState.ONGOING,
                              ++done,
                              total,
                              "getfile");
                current += 4;

            }
            fos.close();
        }

        return re;
    }

    public File fetchFile(int fileId) throws IOException, AbortException {

        File re = null;
        Integer offset = (Integer)offsets.get(fileId);
        if (offset != null) {

            re = TempFiles.newTempFile();
            FileOutputStream fos = new FileOutputStream(re);

            int current = offset;
            int len = 0;
            int chunkId;
            while ((chunkId = index.readAt(current)) != -1) {
                File chunkFile = session.getChannel().fetchFile(chunkId);
                FileInputStream is = new FileInputStream(chunkFile);
                byte[] buf = new byte[0x1000];

                while ((len = is.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }
                is.close();
                try {
                    boolean deleted = chunkFile.delete();
                    if (!deleted) {
                        Log2.log(tag, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ DELETE FAIL ");
                    }
                } catch (Exception ex) {}

                current += 4;
            }

            fos.close();

        } else {
            // Ids missing from the index are treated as one chunk, and the channel's file is
            // returned as is rather than copied.
            re = session.getChannel().fetchFile(fileId); // single chunk
        }

        return re;
    }

}
