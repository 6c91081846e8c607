/*
 * Builds a multipart/form-data body in memory and sends it over an HttpURLConnection in a single
 * write. Callers add fields and files in the order they should appear, then call finish() once.
 * finish() writes the closing boundary, closes the writer, sends the buffered body and reads the
 * reply. Text goes through a PrintWriter and file bytes go straight into the same
 * ByteArrayOutputStream, so the writer is flushed before each raw write to keep the parts in
 * order.
 */
package com.zenledor.agribusiness.helper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts form fields and files as multipart/form-data. It blocks, so it is called off the main
 * thread; finish() returns the reply's lines.
 */
public class FileUploader {
    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    private final ByteArrayOutputStream outputStream;
    private final PrintWriter writer;

    public FileUploader(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // The boundary is the current time in milliseconds between "===" markers.
        boundary = "===" + System.currentTimeMillis() + "===";
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        outputStream = new ByteArrayOutputStream();
        // Autoflush only acts on println, printf and format. The append calls below therefore need
        // explicit flush() calls.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * The body is held until finish() sends it, so headers may be added at any time before that.
     */
    public void addHeaderField(String name, String value) {
        httpConn.setRequestProperty(name, value);
    }

    public void addFormField(String name, String value) {
        // Each part is "--boundary", its headers, a blank line, the value, then CRLF.
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED).append(value).append(LINE_FEED);
        writer.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(uploadFile.getName()).append("\"").append(LINE_FEED);
        writer.append("Content-Type: application/octet-stream").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The headers are flushed into the buffer before the raw file bytes enter the same stream;
        // without this, the bytes would land ahead of them.
        writer.flush();
        InputStream inputStream = new FileInputStream(uploadFile);
        // The file is copied 4 KB at a time, and the whole file stays in memory until finish()
        // sends it.
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1)
            outputStream.write(buffer, 0, bytesRead);
        outputStream.flush();
        inputStream.close();
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Closes the body and reads the reply; a status other than 200 throws IOException.
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<String>();
        // The closing boundary carries "--" on both sides.
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        writer.close();
        // getOutputStream connects, so request properties must be set before this line.
        httpConn.getOutputStream().write(outputStream.toByteArray());
        // getResponseCode completes the request and waits for the status.
        int status = httpConn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK)
            throw new IOException("Server returned non-OK status: " + status);
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
        String line;
        // Line breaks are dropped, and each reply line becomes one list item.
        while ((line = reader.readLine()) != null)
            response.add(line);
        reader.close();
        httpConn.disconnect();
        return response;
    }
}
