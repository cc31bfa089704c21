/*
 * Registers itself as a data stream provider and fills the target metadata store with one CPU
 * endpoint and one system trace module endpoint. Every stream request gets the same input and
 * output, whatever the id. Packets passed to that input are cast to STM channel packets, and while
 * it is enabled their CPU, channel and byte fields are printed to standard output.
 */
package com.ti.dvt.analysis.traceviewer;

import com.ti.dvt.datamodel.metadata.target.CpuInfo;
import com.ti.dvt.datamodel.metadata.target.EndpointInfo;
import com.ti.dvt.datamodel.metadata.target.EndpointInfoStore;
import com.ti.dvt.datamodel.metadata.target.StmInfo;
import com.ti.dvt.datamodel.metadata.target.TargetMetadataStore;
import com.ti.dvt.datamodel.streamingchannel.DataStreamIOProviderRegistry;
import com.ti.dvt.datamodel.streamingchannel.DataStreamOutput;
import com.ti.dvt.datamodel.streamingchannel.IDataPacket;
import com.ti.dvt.datamodel.streamingchannel.IDataStreamIOProvider;
import com.ti.dvt.datamodel.streamingchannel.IDataStreamInput;
import com.ti.dvt.datamodel.streamingchannel.StmChannelDataPacket;

import java.io.File;
import java.util.Arrays;

public class UiaStub implements IDataStreamIOProvider
{
    /**
     * Created during class initialization, so the registration and metadata setup in the
     * constructor run as soon as the class is first initialized.
     */
    static UiaStub instance = new UiaStub();

    ExternalInput externalInput1 = new ExternalInput();
    ExternalInput externalInput2 = new ExternalInput();
    DataStreamOutput externalOutput1 = new DataStreamOutput();
    DataStreamOutput externalOutput2;
    
    private class ExternalInput implements IDataStreamInput
    {
        boolean enabled = true;

        public void processStreamData(IDataPacket dataPacket)
        {
            if (enabled)
            {
                // This cast assumes every packet is an StmChannelDataPacket; any other packet type
                // makes it throw ClassCastException.
                StmChannelDataPacket stmDataPacket = (StmChannelDataPacket)dataPacket;
                
                System.out.println("CPU Name: " + stmDataPacket.getCpuName());
                System.out.println("CPU Id: " + stmDataPacket.getCpuId());
                System.out.println("Channel: " + stmDataPacket.getChannelNumber());
                byte[] data = stmDataPacket.getByteData();
                System.out.println("Data: " + Arrays.toString(data));
                System.out.println("Size: " + stmDataPacket.getSize());
            }
        }
    }
    
    /**
     * The argument is ignored; every call returns the same shared instance.
     */
    public static UiaStub getInstance(int i)
    {
        return instance;
    }
    
    UiaStub()
    {
        DataStreamIOProviderRegistry.getInstance().register(this);
        
        EndpointInfoStore endpointInfoStore = TargetMetadataStore.getInstance().getEndpointInfoStore();
        
        //
        // Add a CPU
        //
        
        CpuInfo cpu_0 = new CpuInfo(0);
        cpu_0.setName("C64XP_0");
        cpu_0.setCpuFrequencyInHz(1.2E9);
        cpu_0.setIsaType("64x+");
        // Joins the two paths with the platform path separator (';' on Windows, ':' elsewhere), so
        // this CPU lists two executable files.
        cpu_0.setOutFilesPaths("c:\\test.out" + File.pathSeparator + "c:\\test_1.out");
        cpu_0.setStmChannelRange(new CpuInfo.Range(0, 255));
        endpointInfoStore.add(cpu_0);

        //
        // Add a System Trace Module
        //
        
        EndpointInfo stm = new StmInfo(1);
        stm.setName("CSSTM_0");

        endpointInfoStore.add(stm);
    }

    @Override
    public IDataStreamInput getDataStreamInput(String id)
    {
        // The id is ignored, so every caller shares externalInput1, and externalInput2 is never
        // handed out here.
        return externalInput1;
    }

    @Override
    public DataStreamOutput getDataStreamOutput(String id)
    {
        // The id is ignored here as well: every caller gets externalOutput1.
        return externalOutput1;
    }

    public String getProviderName()
    {
        return "UiaDataStreamIOProvider";
    }
    
}
