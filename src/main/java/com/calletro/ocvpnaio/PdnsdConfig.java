/*
 * Writes a pdnsd configuration into the directory named by filePath. The daemon serves DNS on port
 * 8153 over TCP only and caches results in that directory. It answers on loopback when the service
 * is an AioService and on all interfaces otherwise.
 */
package com.calletro.ocvpnaio;

import android.app.Service;

import java.io.File;
import java.io.IOException;

/**
 * Generate pdnsd config file
 *
 */

public class PdnsdConfig {

    /**
     * filePath must end with a separator. For "/data/x/", it gives cache_dir "/data/x", pid file
     * "/data/x/pdnsd.pid" and output file "/data/x/pdnsd.conf". Write errors are only logged,
     * leaving any earlier file in place.
     */
    public static void writePdnsdConfig(String filePath, Service baseService) {
        String ipAddress = baseService instanceof AioService ? "127.0.0.1" : "0.0.0.0";
        String confSrc = String.format("global {\r\n" +
                "\tperm_cache = 2048;\r\n" +
                "\tcache_dir = \"%s\";\r\n" +
                "        server_ip = %s;\r\n" +
                "        server_port = 8153;\r\n" +
                "        query_method = tcp_only;\r\n" +
                "        run_ipv4 = on;\r\n" +
                "        min_ttl = 15m;\r\n" +
                "         max_ttl = 1w;\r\n" +
                "        timeout = 10;\r\n" +
                "        daemon = on;\r\n" +
                "        pid_file = \"%spdnsd.pid\";\r\n" +
                "       }\r\n" +
                "      \r\n" +
                "      server {\r\n" +
                "      label = \"root-servers\";\r\n" +
                "      ip = 8.8.8.8, 8.8.4.4, 208.67.222.222, 208.67.220.220;\r\n" +
                "      timeout = 5;\r\n" +
                "      }\r\n" +
                "      \r\n" +
                "      rr {\r\n" +
                "       name=localhost;\r\n" +
                "      reverse=on;\r\n" +
                "       a=127.0.0.1;\r\n" +
                "       owner=localhost;\r\n" +
                "       soa=localhost,root.localhost,42,86400,900,86400,86400;\r\n" +
                "      }", filePath.substring(0, filePath.length() - 1), ipAddress, filePath);

        try {
            org.apache.commons.io.FileUtils.writeStringToFile(new File(filePath + "pdnsd.conf"), confSrc);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
