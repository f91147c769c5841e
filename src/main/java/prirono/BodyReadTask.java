/*
 * Reads a response body into a buffer within max and min sizes and sorts the outcome when it
 * stops. The expected status stores the body on the response, status 40001 logs an abort, and any
 * other status goes to the shared socket handling. Each flush reports the body size to the
 * session.
 */
package prirono;

import prirono.util.OctoBuffer;

public final class BodyReadTask extends prirono.syncexec2.BufferedComponent
  {final ResponseBodyStream outer;
  final int expectedStatus;
  final OctoBuffer body;
  
  BodyReadTask (final ResponseBodyStream outer,final OctoBuffer body,final int max, final int min,final int expectedStatus)
    {super (ResponseBodyStream.getSource(outer),body,max,min);
    this.outer=outer;
    this.expectedStatus=expectedStatus;
    this.body=body;
    }
  
  @Override
  protected void onStopped ()
    {if (statusCode==expectedStatus)
      {ResponseBodyStream.getResponse(outer).setBody (body);
      ResponseBodyStream.checkPreview (outer,40001);
      return;
      }
    if (statusCode==40001)
      {Logger.logLevel("Aborting reading of body for "+this+" after "+body.size()+" bytes",12,"socksys");
      ResponseBodyStream.checkPreview (outer,40133);
      return;
      }
    ResponseBodyStream.handleSocket (outer, this, "body");
    }
  
  @Override
  protected void onFlush ()
    {if (outer.ioSession!=null)
      outer.ioSession.accept (body.size());
    }
  }
