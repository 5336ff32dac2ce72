/*
 * Entry point that starts the framework under the application name demo with 8080 as its port;
 * DemoServer calls the same start with a -p argument added.
 */
package com.example.demo;

import com.velsavan.ZenApp;

public class Application extends ZenApp {

    public static void main(String[] args) {
        new Application().start(args, "demo", 8080);
    }
}
