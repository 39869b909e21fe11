package com.ibm.team.workitem.service.internal.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads an underlying stream until the given end marker appears. The marker is consumed and never
 * returned, and everything after it stays unread.
 */
public class LimitedInputStream extends InputStream
{
    private PushbackInputStream fStream;
    private byte[] fEnd;
    private boolean fHasReachedEnd;

    public LimitedInputStream(InputStream inputStream, byte[] end)
    {
        assert inputStream != null;
        assert end != null;
        assert end.length > 0;

        // The pushback capacity equals the marker length. A partial match pushes back at most
        // length-1 bytes, so unread never overflows.
        fStream = new PushbackInputStream(inputStream, end.length);
        // A copy is taken so later changes to the caller's array cannot move the end marker.
        fEnd = end.clone();
        fHasReachedEnd = false;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException
    {
        if (fHasReachedEnd)
            return -1;

        for (int i = 0; i < fEnd.length; i++)
        {
            int ch = fStream.read();
            if (ch == -1)
            {
                // Marker bytes matched just before the end are dropped: the upload reads the closing
                // "--" CR LF of a multipart body against a CR LF CR LF marker and expects "--" alone.
                fHasReachedEnd = true;
                return -1;
            }
            else if (ch != (fEnd[i] & 0xFF))
            {
                // A mismatch on the first byte is plain data and is returned at once.
                if (i == 0)
                {
                    return ch;
                }
                else
                {
                    // After a partial match, the mismatching byte is pushed back first, then
                    // marker bytes 1..i-1 in front of it. The next reads replay them in their
                    // original order, and marker byte 0 is returned now.
                    fStream.unread(ch);
                    fStream.unread(fEnd, 1, i - 1);
                    return fEnd[0] & 0xFF;
                }
            }
        }

        // A full marker match ends the stream for good. Later calls return -1 without touching the
        // source.
        fHasReachedEnd = true;
        return -1;
    }
}
