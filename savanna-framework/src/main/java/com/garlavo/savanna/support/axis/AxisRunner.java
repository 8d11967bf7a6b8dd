/*
 * Command-line client that calls one operation of a deployed SOAP service through Axis's dynamic
 * call API and prints the result.
 */
package com.garlavo.savanna.support.axis;

import com.garlavo.savanna.common.util.ClassUtil;
import com.garlavo.savanna.common.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;

import org.apache.axis.client.Service;

public class AxisRunner {
    public static void main(String[] argv) {
        // Needs at least a URL and a method name; otherwise it prints usage and exits with status
        // -1.
        if (argv.length < 2) {
            String name = ClassUtil.getShortName(AxisRunner.class);
            System.out.println();
            System.out.print("Syntax: ");
            System.out.print(name);
            System.out.println(" url method args");
            System.out.println();
            System.out.println("e.g.");
            System.out.print(name);
            System.out.print(" http://localhost:8080/savanna/services/SavannaSystem");
            System.out.println(" listServices");
            System.out.print(name);
            System.out.print(" savanna/services/SavannaSystem");
            System.out.println(" listServices");

            System.exit(-1);
        }

        try {
            String url = argv[0];
            String method = argv[1];

            if (!url.startsWith("http://")) url = "http://localhost:8080/" + url;
            
            List args = new ArrayList();
            // Remaining arguments are passed as strings, in order, with no type conversion.
            for (int n = 2; n < argv.length; n++) {
                args.add(argv[n]);
            }

            Service    service = new Service();
            Call       call    = service.createCall();

            call.setTargetEndpointAddress( url );
            call.setOperationName(new QName("", method ));

            Object ret = call.invoke( args.toArray() );
            System.out.println("Results:");
            System.out.println(TextUtil.toString(ret));
        } catch (Throwable th) {
            // Any failure, including a SOAP fault thrown by invoke, is printed and leaves the exit
            // status unchanged.
            th.printStackTrace();
        }
    }
}
