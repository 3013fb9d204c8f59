/*
 * Performs one HTTPS POST of a fixed text body to a fixed address, requires an HTTP 200 status,
 * and reads the reply body to its end without keeping it. The streams and connection are closed in
 * the finally block whether the exchange completes or throws. The method returns true only after
 * the whole exchange completes, and every failure reaches the caller as an exception.
 */
package com.renvotro.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.pki.CertificateException;

public class conHttp {
    public boolean SendWk()  throws CertificateException, IOException
    {

          String url = "https://www.server.com";  
          HttpsConnection c = null;           
          InputStream StreamIn = null;
          OutputStream StreamOut = null;
          
                try {
                    c = (HttpsConnection)Connector.open(url);
                    // Установка метода http запроса.
                    c.setRequestMethod(HttpConnection.POST);
                    c.setRequestProperty("User-Agent","Profile/MIDP-2.0 Configuration/CLDC-1.0");
                    c.setRequestProperty("Content-Language", "en-US");
                    StreamOut = c.openOutputStream();
                    // Данные запроса
                    StreamOut.write("Dane do servera\n".getBytes());
                    // Pushes the written body out before the status code is requested.
                    StreamOut.flush();
                    // Получение ответа от сервера
                    int rc = c.getResponseCode();
                    if (rc != HttpConnection.HTTP_OK) {
                        // Any status other than 200 aborts here, after the body was sent but
                        // before the reply is read.
                        throw new IOException("HTTP response code: " + rc);
                    }
                    StreamIn = c.openDataInputStream();
                    // getLength gives -1 when the server sends no content length, which selects
                    // the byte-by-byte loop below; a known length of, say, 120 allocates a
                    // 120-byte buffer filled by a single read.
                    int len = (int)c.getLength();
                    
                    if (len > 0) {
                        byte [] data = new byte[len];
                        StreamIn.read(data);
                    } else {
                    while (StreamIn.read() != -1)
                    {   //закончить считывание данных, если признак конца данных
                    }
                    }
                } finally
                {
                    // Закрываем соединение 
                    if (StreamIn != null) {
                        StreamIn.close();
                    }
                    // Each resource is closed only if it was opened, so a failure inside
                    // Connector.open leaves all three null and nothing is closed.
                    if (StreamOut != null) {
                        StreamOut.close();
                    }
                    if (c != null) {
                        c.close();
                    }
                }   
        return true;
    }
    
    
}
