/*
 * Reads a required -i/--input APK path, passes it to DexParser.findTestNames, reduces the returned
 * names to distinct class names and writes them to ClassNames.json as a JSON object with one
 * "Classnames" array. A bad command line prints the parser message and usage text, then exits with
 * status 1. A write failure prints the stack trace and exits with status 1.
 */
package com.example;

import com.linkedin.dex.parser.DexParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MyClass {
    public static void main(String[] args) {

        Options options = new Options();

        Option input = new Option("i", "input", true, "input apk file path");
        input.setRequired(true);
        options.addOption(input);

        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();
        CommandLine cmd;

        try {
            cmd = parser.parse(options, args);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            formatter.printHelp("utility-name", options);

            System.exit(1);
            // Unreachable after exit, but it lets the compiler treat cmd as definitely assigned
            // below.
            return;
        }
        String inputFilePath = cmd.getOptionValue("input");
        List<String> testNames = DexParser.findTestNames(inputFilePath);

        List<String> testClassNames = new ArrayList<>();

        // Collect the distinct class part of each "Class#method" test name
        for(int i=0; i<testNames.size(); i++){
            String testName = testNames.get(i);
            // A name without "#" yields a one-element array, so the whole name is used as the
            // class part.
            String[] testNameParts = testName.split("#");
            if(testClassNames.size() == 0) {
                testClassNames.add(testNameParts[0]);
            }
            else
            {
                // count tallies entries that differ; the class is added only when it differs from
                // all of them, so classes keep first-seen order.
                int count = 0;
                for(int j = 0; j < testClassNames.size(); j++){
                    if (!testNameParts[0].equals(testClassNames.get(j))) {
                        count++;
                    }
                }
                if(count == testClassNames.size())
                    testClassNames.add(testNameParts[0]);
            }
        }

        JSONObject File_Json_Data = new JSONObject();

        JSONArray Array_Json_Classname = new JSONArray();
        for (int i = 0; i < testClassNames.size(); i++) {
            Array_Json_Classname.add(testClassNames.get(i));
        }
        File_Json_Data.put("Classnames", Array_Json_Classname);

        // Output goes to the parent of the directory holding the APK
        File file_apk = new File(inputFilePath);
        String file_path = file_apk.getAbsolutePath();
        String[] array_file_path = file_path.split("/");
        String output_file_path = "";
        // Drops the empty leading part and the last two parts. For example,
        // "/home/u/build/app.apk" has 5 parts, so i runs 1..2 and gives "/home/u". "/dir/app.apk"
        // gives "", so the file lands at "/ClassNames.json".
        for(int i = 1; i< array_file_path.length-2; i++){
            output_file_path = output_file_path +"/"+array_file_path[i];
        }
        try{
            File file = new File(output_file_path+"/ClassNames.json");
            // If the file already exists this returns false, and the FileWriter below overwrites
            // it.
            file.createNewFile();
            try (FileWriter fileWriter = new FileWriter(file)) {
                fileWriter.write(File_Json_Data.toJSONString());
                fileWriter.flush();
            }
        }catch (IOException e){
            e.printStackTrace();
            System.exit(1);
        }

    }
}
