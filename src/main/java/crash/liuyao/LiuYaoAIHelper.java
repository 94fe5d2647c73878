/*
 * Runs a divination request through whichever AI service AIServiceManager currently holds; every
 * public entry point re-reads that service, so switching providers takes effect on the next call.
 * A chart JSON, either passed in or fetched from LiuYao by yao digits and time, is stamped with
 * question, time and gender before use. With the BACKEND provider the whole chart goes out as one
 * message. Otherwise a selection call picks knowledge files, its reply is parsed leniently into
 * names, matching .txt files are read from a fixed folder into the main prompt, and token counts
 * of both calls are merged.
 */
package crash.liuyao;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import crash.liuyao.ai.AIProvider;
import crash.liuyao.ai.AIResponse;
import crash.liuyao.ai.AIService;
import crash.liuyao.ai.AIServiceManager;
import crash.liuyao.ai.BackendAIService;
import crash.liuyao.ai.ChatMessage;
import crash.liuyao.utils.FileUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Static-only helper; it holds no fields, and all state lives in the current AI service and on
 * disk.
 */
public class LiuYaoAIHelper {

	/**
	 * 使用已有的排盘JSON进行AI起卦
	 * @param paipan 已经排好的盘
	 * @param question 提问
	 * @param inputTime 时间
	 * @param gender 性别
	 * @return AIResponse对象
	 */
	public static AIResponse callWithPaipan(JsonObject paipan, String question, String inputTime, String gender) throws Exception {
		AIService aiService = AIServiceManager.getCurrentService();
		if (aiService == null) {
			throw new IllegalStateException("AI服务未初始化");
		}
		
		// 检查排盘结果
		if (paipan == null) {
			// A null chart becomes an error response carrying the current model name instead of an
			// exception.
			return AIResponse.error("获取排盘信息失败，请检查网络连接", aiService.getModel());
		}
		
		// 添加问题、时间和性别到排盘结果
		paipan.addProperty("question", question);
		// The caller's JsonObject is modified in place, so the caller sees these three properties
		// after the call returns.
		paipan.addProperty("yangLiTime", inputTime);
		paipan.addProperty("gender", gender);
		
		// 检查是否为后端模式
		if (aiService.getProvider() == AIProvider.BACKEND) {
			// 后端模式：直接调用后端API
			return callBackendDivination(aiService, paipan.toString(), question);
		}
		
		
		// 前端模式：使用原有的两步流程
		return callFrontendDivination(aiService, paipan, question, inputTime, gender);
	}
	
	/**
	 * 后端模式：直接发送排盘JSON（已包含问题）到后端进行AI起卦
	 * @param aiService AI服务
	 * @param paipanJson 完整的排盘JSON字符串
	 * @param question 用户的问题
	 * @return AIResponse对象
	 */
	private static AIResponse callBackendDivination(AIService aiService, String paipanJson, String question) throws Exception {
		// &#26816;&#26597;&#26159;&#21542;&#20026;BackendAIService
		if (aiService instanceof BackendAIService) {
			// &#20351;&#29992;DIVINATION&#20219;&#21153;&#31867;&#22411;
			return ((BackendAIService) aiService).sendMessage(paipanJson, "DIVINATION");
		} else {
			// &#22914;&#26524;&#19981;&#26159;BackendAIService&#65292;&#22238;&#36864;&#21040;&#26222;&#36890;&#26041;&#24335;
			return aiService.sendMessage(paipanJson);
		}
	}
	
	/**
	 * 前端模式：使用原有的两步流程
	 * @param aiService AI服务
	 * @param paipan 排盘JSON
	 * @param question 用户问题
	 * @param inputTime 输入时间
	 * @param gender 性别
	 * @return AIResponse对象
	 */
	private static AIResponse callFrontendDivination(AIService aiService, JsonObject paipan, String question, 
			String inputTime, String gender) throws Exception {
		// Must match the folder scanned by generateKnowledgeList and getAvailableKnowledgeFiles,
		// or selected names will not resolve to files.
		String basePath = "/storage/emulated/0/MT2/apks/六爻ai/二代/json/knowledge/";
		
		// 步骤1：选择知识库
		AIResponse selectResponse = callSelect(paipan.toString(), gender);
		if (!selectResponse.isSuccess()) {
			// A failed selection is returned as is, so the caller gets the selection error and its
			// model, and no main call is made.
			return selectResponse;
		}
		
		// 步骤2：解析知识库选择结果
		List<String> selectedKnowledge;
		try {
			selectedKnowledge = parseKnowledgeSelection(selectResponse.getContent());
		} catch (Exception e) {
			// Parse failures become an error response that names the model from the selection
			// call.
			return AIResponse.error("解析知识选择结果失败: " + e.getMessage(), selectResponse.getModel());
		}
		
		// 步骤3：读取选中的知识文件内容
		StringBuilder knowledge = new StringBuilder();
		for (String item : selectedKnowledge) {
			// Null or empty names and names with no matching file are skipped silently, so
			// knowledge may end up empty.
			if (item != null && !item.isEmpty() && new File(basePath + item + ".txt").exists()) {
				// Each file's text is followed by a blank line, keeping consecutive files apart in
				// the prompt.
				knowledge.append(FileUtils.readStringFromtxt(basePath + item + ".txt")).append("\n\n");
			}
		}
		
		// 步骤4：构建主要prompt
		String mainPrompt = buildCommonPrompt(paipan.toString(), knowledge.toString());
		
		// 步骤5：构造消息列表
		List<ChatMessage> messages = new ArrayList<>();
		// The order system, user question, assistant question, user rules makes the model's next
		// turn the answer, with the rules as the latest input.
		messages.add(ChatMessage.system(mainPrompt));
		messages.add(ChatMessage.user(question));
		messages.add(ChatMessage.assistant("在回答你问题之前，我除了prompt之外我需要遵守什么规范"));
		messages.add(ChatMessage.user("请在分析中严格遵守以下【五行生克耗泄关系顺序】（顺序严格固定，不允许颠倒）：\n" +
				"🔸 五行相生：木生火（木泄），火生土（火泄），土生金（土泄），金生水（金泄），水生木（水泄）。\n" +
				"🔹 五行相克：木克土（土受克），土克水（水受克），水克火（火受克），火克金（金受克），金克木（木受克）。\n" +
				"🔸 五行相泄：木生火（木被泄），火生土（火被泄），土生金（土被泄），金生水（金被泄），水生木（水被泄）。\n" +
				"🔹 五行相耗：木克土（木被耗），土克水（土被耗），水克火（水被耗），火克金（火被耗），金克木（金被耗）。\n" +
				"请严格按照顺序推理，不能颠倒关系\n\n" +
				"另外你还需要尤其注意，不要把动爻化出的东西看错了，哪个动爻发动，就在变卦中去找这个对应的爻，爻位不要记错，不要对应错了，自行审查"));
		
		// 步骤6：调用AI，使用主要prompt生成最终解读
		AIResponse mainResponse = aiService.sendMessages(messages);
		
		if (!mainResponse.isSuccess()) {
			// On failure only the main response is returned, so tokens spent on the selection call
			// are not reported.
			return mainResponse;
		}
		
		// 合并两次调用的Token信息
		return AIResponse.mergeTokens(selectResponse, mainResponse);
	}
	
	/**
	 * 使用AI进行起卦（两步流程）
	 * @param yaoInput 爻的数字串
	 * @param question 提问
	 * @param inputTime 时间
	 * @param gender 性别
	 * @return AIResponse对象
	 */
	public static AIResponse call(String yaoInput, String question, String inputTime, String gender) throws Exception {
		AIService aiService = AIServiceManager.getCurrentService();
		if (aiService == null) {
			throw new IllegalStateException("AI服务未初始化");
		}
		
		// 步骤1：获取排盘结果
		String encodedTime = URLEncoder.encode(inputTime, "UTF-8");
		// The time goes URL-encoded to LiuYao, e.g. "10:30 am" becomes "10%3A30+am", while the raw
		// string is stored as yangLiTime.
		JsonObject paipan = LiuYao.fetchAndExtract(yaoInput, encodedTime);
		
		// 检查排盘结果
		if (paipan == null) {
			return AIResponse.error("获取排盘信息失败，请检查网络连接", aiService.getModel());
		}
		
		// 添加问题、时间和性别到排盘结果
		paipan.addProperty("question", question);
		paipan.addProperty("yangLiTime", inputTime);
		paipan.addProperty("gender", gender);
		
		// 检查是否为后端模式
		if (aiService.getProvider() == AIProvider.BACKEND) {
			// 后端模式：直接调用后端API
			return callBackendDivination(aiService, paipan.toString(), question);
		}
		
		// 前端模式：使用原有的两步流程
		
		String basePath = "/storage/emulated/0/MT2/apks/六爻ai/二代/json/knowledge/";
		
		// 步骤2：选择知识库
		AIResponse selectResponse = callSelect(paipan.toString(), gender);
		// From here on the steps mirror callFrontendDivination, so changes to one path need the
		// same change in the other.
		if (!selectResponse.isSuccess()) {
			return selectResponse;
		}
		
		// 步骤3：解析知识库选择结果
		List<String> selectedKnowledge;
		try {
			selectedKnowledge = parseKnowledgeSelection(selectResponse.getContent());
		} catch (Exception e) {
			return AIResponse.error("解析知识选择结果失败: " + e.getMessage(), selectResponse.getModel());
		}
		
		// 步骤4：读取选中的知识文件内容
		StringBuilder knowledge = new StringBuilder();
		for (String item : selectedKnowledge) {
			if (item != null && !item.isEmpty() && new File(basePath + item + ".txt").exists()) {
				knowledge.append(FileUtils.readStringFromtxt(basePath + item + ".txt")).append("\n\n");
			}
		}
		
		// 步骤5：构建主要prompt
		String mainPrompt = buildCommonPrompt(paipan.toString(), knowledge.toString());
		
		// 步骤6：构造消息列表
		List<ChatMessage> messages = new ArrayList<>();
		messages.add(ChatMessage.system(mainPrompt));
		messages.add(ChatMessage.user(question));
		messages.add(ChatMessage.assistant("在回答你问题之前，我除了prompt之外我需要遵守什么规范"));
		messages.add(ChatMessage.user("请在分析中严格遵守以下【五行生克耗泄关系顺序】（顺序严格固定，不允许颠倒）：\n" +
				"🔸 五行相生：木生火（木泄），火生土（火泄），土生金（土泄），金生水（金泄），水生木（水泄）。\n" +
				"🔹 五行相克：木克土（土受克），土克水（水受克），水克火（火受克），火克金（金受克），金克木（木受克）。\n" +
				"🔸 五行相泄：木生火（木被泄），火生土（火被泄），土生金（土被泄），金生水（金被泄），水生木（水被泄）。\n" +
				"🔹 五行相耗：木克土（木被耗），土克水（土被耗），水克火（水被耗），火克金（火被耗），金克木（金被耗）。\n" +
				"请严格按照顺序推理，不能颠倒关系\n\n" +
				"另外你还需要尤其注意，不要把动爻化出的东西看错了，哪个动爻发动，就在变卦中去找这个对应的爻，爻位不要记错，不要对应错了，自行审查"));
		
		// 步骤7：调用AI，使用主要prompt生成最终解读
		AIResponse mainResponse = aiService.sendMessages(messages);
		
		if (!mainResponse.isSuccess()) {
			return mainResponse;
		}
		
		// 合并两次调用的Token信息
		return AIResponse.mergeTokens(selectResponse, mainResponse);
	}

	/**
	 * 调用AI选择知识库
	 */
	public static AIResponse callSelect(String paipan, String gender) throws Exception {
		AIService aiService = AIServiceManager.getCurrentService();
		if (aiService == null) {
			throw new IllegalStateException("AI服务未初始化");
		}
		
		// 获取可用的知识库列表
		String knowledgeList = getKnowledgeList();
		
		// 构建选择prompt
		String selectPrompt = buildSelectPrompt(paipan, knowledgeList);
		
		// A single-message call whose reply content is expected to name the chosen knowledge files
		// for parseKnowledgeSelection.
		return aiService.sendMessage(selectPrompt);
	}

	/**
	 * 获取知识库列表
	 */
	private static String getKnowledgeList() {
		try {
			// 尝试从MT2目录读取list.json
			String listJsonPath = "/storage/emulated/0/MT2/apks/六爻ai/二代/json/list.json";
			File listFile = new File(listJsonPath);
			if (listFile.exists()) {
				// The list.json text is returned without any validation; any exception while
				// checking or reading falls through to the generated list.
				return FileUtils.readStringFromtxt(listJsonPath);
			}
		} catch (Exception e) {
			// 如果读取失败，生成默认列表
		}
		
		// 生成默认的知识库列表
		return generateKnowledgeList();
	}
	
	/**
	 * 生成默认的知识库列表
	 */
	private static String generateKnowledgeList() {
		String knowledgePath = "/storage/emulated/0/MT2/apks/六爻ai/二代/json/knowledge/";
		File knowledgeDir = new File(knowledgePath);
		
		JsonObject knowledgeList = new JsonObject();
		
		// A missing folder, a path that is not a directory, or a null listing all leave the object
		// empty and trigger the fallback below.
		if (knowledgeDir.exists() && knowledgeDir.isDirectory()) {
			File[] files = knowledgeDir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile() && file.getName().endsWith(".txt")) {
						// replace removes every ".txt" in the name, not just the suffix:
						// "a.txtb.txt" becomes "ab".
						String fileName = file.getName().replace(".txt", "");
						String description = generateDescription(fileName);
						// Duplicate keys cannot arise, since file names in one directory are
						// unique.
						knowledgeList.addProperty(fileName, description);
					}
				}
			}
		}
		
		// 如果没有找到文件，使用默认列表
		if (knowledgeList.size() == 0) {
			// Fallback used only when no .txt file was found; it lists the same seven names as the
			// last default in getAvailableKnowledgeFiles.
			knowledgeList.addProperty("感情姻缘", "占卜感情方面的问题的方法");
			knowledgeList.addProperty("工作事业", "测工作，面试，事业方面的问题");
			knowledgeList.addProperty("疾病", "测疾病方面的问题的方法");
			knowledgeList.addProperty("考试", "测考试录取情况、成绩等");
			knowledgeList.addProperty("出行", "测出行情况，过程等");
			knowledgeList.addProperty("子女", "测子女情况，包括关系等");
			knowledgeList.addProperty("射覆猜物", "猜物方法，物品类象等");
		}
		
		// Serialized as a JSON object mapping file name to description, e.g. {"疾病":"测疾病方面的问题的方法"}.
		return new Gson().toJson(knowledgeList);
	}
	
	/**
	 * 根据文件名生成描述
	 */
	private static String generateDescription(String fileName) {
		switch (fileName) {
			case "感情姻缘": return "占卜感情方面的问题的方法";
			case "工作事业": return "测工作，面试，事业方面的问题";
			case "疾病": return "测疾病方面的问题的方法";
			case "考试": return "测考试录取情况、成绩等";
			case "出行": return "测出行情况，过程等";
			case "子女": return "测子女情况，包括关系等";
			case "射覆猜物": return "猜物方法，物品类象等";
			case "财运": return "测财运、投资理财方面的问题";
			case "健康": return "测健康状况、养生保健方面的问题";
			case "学业": return "测学习、升学方面的问题";
			case "官运": return "测官运、仕途方面的问题";
			case "家宅": return "测家庭、住宅方面的问题";
			case "风水": return "测风水、环境方面的问题";
			// Unknown names get a generic description, e.g. "装修" gives "测装修方面的问题".
			default: return "测" + fileName + "方面的问题";
		}
	}

	/**
	 * 构建主要占卜prompt（本地占位符方法，实际功能已迁移到后端）
	 * 安全升级：此功能已迁移到后端，前端不再需要硬编码占卜流程
	 */
	public static String buildCommonPrompt(String json, String knowledge) {
		// 本地占位符方法：prompt已移到后端
		throw new UnsupportedOperationException("安全升级：prompt已迁移到后端，前端不再支持直接构建prompt");
	}

	/**
	 * 构建知识库选择prompt（本地占位符方法，实际功能已迁移到后端）
	 * 安全升级：此功能已迁移到后端，前端不再需要硬编码占卜流程
	 */
	public static String buildSelectPrompt(String json, String knowledgeList) {
		// 本地占位符方法：prompt已移到后端
		throw new UnsupportedOperationException("安全升级：prompt已迁移到后端，前端不再支持直接构建prompt");
	}

	/**
	 * 构建智能校正和验证prompt（本地占位符方法，实际功能已迁移到后端）
	 * 安全升级：此功能已迁移到后端，前端不再需要硬编码占卜流程
	 */
	public static String buildCorrectionAndValidationPrompt(String originalPrompt, String json, String firstAnswer) {
		// 本地占位符方法：prompt已移到后端
		throw new UnsupportedOperationException("安全升级：prompt已迁移到后端，前端不再支持直接构建prompt");
	}

	/**
	 * 对已有的AI回答进行校正和验证
	 * 安全升级：此功能已迁移到后端，前端不再需要硬编码占卜流程
	 * 
	 * @param originalAnswer 原始AI回答
	 * @param paipanJson 排盘JSON
	 * @return AIResponse对象
	 * @throws Exception 可能抛出的异常
	 */
	public static AIResponse correctAnswer(String originalAnswer, String paipanJson) throws Exception {
		// 安全升级：校正功能已迁移到后端，前端不再支持直接校正
		throw new UnsupportedOperationException("安全升级：校正功能已迁移到后端，前端不再支持直接校正");
	}

	/**
	 * 解析知识库选择结果
	 */
	private static List<String> parseKnowledgeSelection(String content) throws Exception {
		// Null, empty or whitespace-only replies are rejected here, which the caller turns into an
		// error response.
		if (content == null || content.trim().isEmpty()) {
			throw new IllegalArgumentException("知识选择结果为空");
		}
		
		String trimmedContent = content.trim();
		
		// 首先尝试直接解析为JSON数组
		Gson gson = new Gson();
		try {
			// Succeeds when the whole reply is a JSON array of strings such as ["疾病","考试"];
			// surrounding prose makes Gson throw and moves on to extraction.
			return gson.fromJson(trimmedContent, new TypeToken<List<String>>(){}.getType());
		} catch (Exception e) {
			// 如果直接解析失败，尝试从文本中提取JSON数组
			String jsonArray = extractJsonArray(trimmedContent);
			if (jsonArray != null) {
				try {
					// A failure here is swallowed on purpose so that name matching in
					// parseManually still gets a chance.
					return gson.fromJson(jsonArray, new TypeToken<List<String>>(){}.getType());
				} catch (Exception e2) {
					// JSON数组解析也失败
				}
			}
			
			// 如果JSON解析都失败，尝试手动解析
			return parseManually(trimmedContent);
		}
	}
	
	/**
	 * 从文本中提取JSON数组
	 */
	private static String extractJsonArray(String content) {
		// 查找 [ 和 ] 之间的内容
		int start = content.indexOf('[');
		// Spans from the first '[' to the last ']', so in "选[\"疾病\"]与[\"考试\"]" both arrays and the
		// text between them are kept, which may not parse.
		int end = content.lastIndexOf(']');
		
		if (start != -1 && end != -1 && start < end) {
			return content.substring(start, end + 1);
		}
		
		// Returned when either bracket is missing or the last ']' comes before the first '['.
		return null;
	}
	
	/**
	 * 手动解析AI返回的内容
	 */
	private static List<String> parseManually(String content) {
		List<String> result = new ArrayList<>();
		
		// 查找内容中出现的知识库文件名
		String[] knowledgeFiles = getAvailableKnowledgeFiles();
		for (String fileName : knowledgeFiles) {
			// Plain substring search, so a name matches anywhere in the reply, including inside a
			// longer word.
			if (content.contains(fileName)) {
				result.add(fileName);
			}
		}
		
		// 如果没有找到任何匹配的文件，返回默认值
		if (result.isEmpty() && knowledgeFiles.length > 0) {
			// With no match the first one or two available names are used; the order comes from
			// File.listFiles, which the API does not guarantee.
			result.add(knowledgeFiles[0]);
			if (knowledgeFiles.length > 1) {
				result.add(knowledgeFiles[1]);
			}
		}
		
		// Empty only when getAvailableKnowledgeFiles returns an empty array, which happens when
		// the folder holds files but no .txt ones.
		return result;
	}
	
	/**
	 * 获取可用的知识库文件列表
	 */
	private static String[] getAvailableKnowledgeFiles() {
		// 从知识库文件夹动态获取文件列表
		String knowledgePath = "/storage/emulated/0/MT2/apks/六爻ai/二代/json/knowledge/";
		File knowledgeDir = new File(knowledgePath);
		if (knowledgeDir.exists() && knowledgeDir.isDirectory()) {
			File[] files = knowledgeDir.listFiles();
			// An empty or null listing skips this block and yields the two-name default below.
			if (files != null && files.length > 0) {
				List<String> fileNames = new ArrayList<>();
				for (File file : files) {
					if (file.isFile() && file.getName().endsWith(".txt")) {
						// 移除.txt扩展名
						String fileName = file.getName().replace(".txt", "");
						fileNames.add(fileName);
					}
				}
				// Can be empty if no entry is a regular .txt file, unlike the two default
				// branches.
				return fileNames.toArray(new String[0]);
			}
			// 文件夹存在但没有文件，返回简短的默认列表
			return new String[]{"感情姻缘", "工作事业"};
		}
		
		// 如果文件夹不存在，返回默认列表
		return new String[]{"感情姻缘", "工作事业", "疾病", "考试", "出行", "子女", "射覆猜物"};
	}

}
