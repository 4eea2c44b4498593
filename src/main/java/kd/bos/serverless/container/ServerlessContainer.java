/*
 * Jobs are named by their id: delete takes the id given to start.
 */
package kd.bos.serverless.container;

import java.util.Map;

/**
 * 无服务器作业容器：启动与删除作业的容器.
 */
public interface ServerlessContainer {

	void start(String imageUrl, String jobId, double cpu, int memory, Map<String, String> envVariables);

	void delete(String jobId);

}
