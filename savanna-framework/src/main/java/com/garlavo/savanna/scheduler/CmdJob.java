/*
 * A job that runs an operating-system command kept in its attribute map, and logs each line of the
 * combined output and the exit code at debug level. Because the command lives in attributs, it is
 * serialized with the other job attributes.
 */
package com.garlavo.savanna.scheduler;

import com.garlavo.savanna.common.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class CmdJob extends Job {

  static final long serialVersionUID = 4731981719375960888L;

  private static final String ATTRI_COMMAND = "command";

  private static Logger m_log = Logger.getInstance(CmdJob.class);

  public CmdJob() {
  }

  public CmdJob(String name, String command) {
    setName(name);
    setCommand(command);
  }

  public void setCommand(String command) {
    this.attributs.put(ATTRI_COMMAND, command);
  }

  public String getCommand() {
    return (String) this.attributs.get(ATTRI_COMMAND);
  }

  public void run() {
    try {
      String cmd = getCommand();
      // A null or blank command makes the run a no-op.
      if (cmd == null || cmd.trim().length() == 0)
        return;

      if (m_log.isDebugEnabled()) {
        m_log.debug("Running " + getName());
        m_log.debug("Command: " + cmd);
      }

      // the error output goes with the output, so that neither pipe fills up and blocks the command
      Process proc = new ProcessBuilder(cmd.trim().split("\\s+")).redirectErrorStream(true).start();
      InputStreamReader isr = new InputStreamReader(proc.getInputStream());
      BufferedReader reader = new BufferedReader(isr);
      m_log.debug("Output:");

      String line;
      // All output is read to the end of the stream before waitFor, so the wait below returns once
      // the process ends.
      while ((line = reader.readLine()) != null) {
        m_log.debug(line);
      }
      m_log.debug("Exit code: " + proc.waitFor());
    } catch (IOException ex) {
      // Failures to start or read the process, or an interrupted wait, are wrapped with this job's
      // name.
      throw new JobException(this, ex);
    } catch (InterruptedException ex) {
      throw new JobException(this, ex);
    }
  }
}
