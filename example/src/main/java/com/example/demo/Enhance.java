package com.example.demo;

import com.velsavan.kit.OptimizeKit;

import java.io.File;

/**
 * The build step of the example (its pom runs it after compiling): generates $excute in the
 * controllers and scanController() in Application. With the argument "rebuild" it also exports the
 * configuration from the thor_* tables into src/main/resources/config.
 */
public class Enhance {

    public static void main(String[] args) {
        OptimizeKit.execute("com.example.demo", "target/classes", new File("."), args.length > 0 && "rebuild".equals(args[0]));
    }
}
