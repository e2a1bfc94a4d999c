/*
 * Boots the Spring application, choosing between web and non-web mode from the first command-line
 * argument.
 */
package com.spring.io.qr.vision;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class VisionApplication {

    public static void main(final String[] args) {
        final SpringApplication app = new SpringApplication(VisionApplication.class);

        // Any first argument other than "server" disables the web server; with no arguments, or
        // with "server", Spring keeps its inferred application type.
        if (args.length > 0 && !"server".equals(args[0])) {
            app.setWebApplicationType(WebApplicationType.NONE);
            app.run(args);
        } else {
            app.run(args);
        }
    }
}
