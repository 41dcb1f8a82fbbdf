package edu.dalremex.cse.mobilab.openworkflow;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts one of the programs as its README command does, in a JVM of its own, and collects
 * what it prints. The programs never exit by themselves, so the test ends them.
 */
public class ProgramRunner implements AutoCloseable
{
    private final Process m_process;
    private final List<String> m_lines = Collections.synchronizedList(new ArrayList<String>());

    public ProgramRunner(List<String> command) throws IOException
    {
        m_process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(m_process.getInputStream()))) {
                for (String sLine; null != (sLine = bufferedReader.readLine()); )
                    m_lines.add(sLine);
            } catch (IOException e) {
                // The process ended.
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** The README's start command for a program, on the class path of this test run. */
    public static List<String> javaCommand(Class<?> mainClass, String... args)
    {
        List<String> command = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "--add-exports", "java.desktop/sun.awt.image=ALL-UNNAMED", "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), mainClass.getName()));
        command.addAll(Arrays.asList(args));
        return command;
    }

    /** Waits until nCount printed lines contain sText; false on time-out. */
    public boolean awaitLines(String sText, int nCount, long nTimeoutMillis) throws InterruptedException
    {
        long nEnd = System.currentTimeMillis() + nTimeoutMillis;
        while (System.currentTimeMillis() < nEnd) {
            if (countLines(sText) >= nCount)
                return true;
            Thread.sleep(100);
        }
        return false;
    }

    public int countLines(String sText)
    {
        synchronized (m_lines) {
            return (int) m_lines.stream().filter(sLine -> sLine.contains(sText)).count();
        }
    }

    public String output()
    {
        synchronized (m_lines) {
            return String.join("\n", m_lines);
        }
    }

    @Override
    public void close() throws InterruptedException
    {
        m_process.descendants().forEach(ProcessHandle::destroyForcibly);
        m_process.destroyForcibly();
        m_process.waitFor(10, TimeUnit.SECONDS);
    }
}
