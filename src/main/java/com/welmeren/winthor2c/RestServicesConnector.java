package com.welmeren.winthor2c;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welmeren.winthor2c.model.ServiceConnectorAccessData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * As a Spring component, this holds one authData and one RestTemplate that all of its requests
 * share.
 */
@Component
public class RestServicesConnector extends ServiceCore {

  private ServiceConnectorAccessData authData;
  private RestTemplate restTemplate;
  private final static String BODY_FIELDS_KEY = "rac.auth.bodyfields";
  private final static String RAC_SETTINGS_PREFIX = "rac.auth.form.";
  private final static String RAC_AUTH_URL_KEY = "rac.auth.url";
  private final static String CAROL_ACCESSES_URL_KEY = "carol.accesses.url";
  private final static String MAP_ERROR_MESSAGE = "falha no mapeamento da resposta do serviço. A resposta não foi um objeto JSON válido";
  private final static String CONNECTED_SERVICES_URL_KEY = "connectedservices.baseurl.";
  private final static String GET_CAROL_ENTITIES_KEY = "provisioning.rest.services.get.entities";
  private final static String CAROL_POST_ENTITY_KEY = "carol.entities.post.url";
  private final static String BAD_REQUEST_ERROR_KEY = "application.instrumentation.racservices.exception.badrequest.message";
  private final static String NOT_AUTHENTICATED_MESSAGE = "não foi possível realizar esta busca pois o serviço não está autenticado neste momento";

  /**
   * Monta os dados do corpo da requisição a ser realizada no acesso à plataforma
   * RAC
   */
  private MultiValueMap<String, String> buildRequestBody() {
    MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
    // The setting lists form field names separated by ';'. Each value is read from
    // "rac.auth.form." plus the name, e.g. "grant_type;client_id" reads rac.auth.form.grant_type
    // and rac.auth.form.client_id. The setting must exist, or split is called on null.
    String[] parts = (getSetting(BODY_FIELDS_KEY)).split(";");
    for (String part : parts) {
      map.add(part, getSetting(String.format("%1$s%2$s", RAC_SETTINGS_PREFIX, part)));
    }
    return map;
  }

  /**
   * Verifica se as credenciais de acesso ainda estão válidas usando a informaçõe
   * de tempo de expiração do token. Se não estiver válida, realiza uma nova
   * autenticação do serviço
   */
  private boolean ensureCredentials() throws Exception {
    // The cached token is reused until it expires. After that, every caller re-authenticates, and
    // false means that attempt failed.
    if ((authData != null) && (!authData.isTokenExpired())) {
      return true;
    }
    log.info("as credenciais de acesso estão expiradas e serão renovadas nesta requisição");
    return authenticate();
  }

  /**
   * Created lazily and cached, so direct calls and the bean share the same RestTemplate.
   */
  @Bean
  protected RestTemplate getRestTemplate() {
    if (restTemplate == null) {
      restTemplate = new RestTemplate();
    }
    return restTemplate;
  }

  protected JsonNode getFMCashData(String apiEndPoint) throws Exception {
    return getFMCashData(apiEndPoint, null);
  }

  protected JsonNode getFMCashData(String apiEndPoint, String[] urlParams) throws Exception {
    if (ensureCredentials()) {
      String url = buildURL("provisioning", apiEndPoint, urlParams);
      HttpHeaders headers = new HttpHeaders();
      // The header takes the form "<token_type> <access_token>", e.g. "Bearer abc123".
      headers.set("Authorization", String.format("%1$s %2$s", authData.getTokenType(), authData.getAccessToken()));
      return wsGET(url, headers);
    } else {
      log.warn(NOT_AUTHENTICATED_MESSAGE);
      return null;
    }
  }

  /**
   * Obtem os dados para acesso à Carol
   * 
   * @param acessToken O token de acesso fornecido pelo serviço de autenticação
   * @param tokenType  O tipo do token fornecido pelo serviço de autenticação
   */
  private JsonNode getCarolAccessData(String acessToken, String tokenType) throws Exception  {
    log.info("obtendo os dados de acesso para a Carol");
    HttpHeaders headers = new HttpHeaders();
    headers.set("Authorization", String.format("%1$s %2$s", tokenType, acessToken));
    String url = buildURL("provisioning", getSetting(CAROL_ACCESSES_URL_KEY));
    return wsGET(url, headers);
  }

  /**
   * Retorna um JsonNode contendo os dados fornecidos na resposta do web service
   * de acordo com o cabecalho fornecido
   * 
   * @param fullURL the complete url including qeury string and parameters
   * @param headers the HTTP header data
   * @return a JsonNode representing the obtained data
   */
  private JsonNode wsGET(String fullURL, HttpHeaders headers) throws Exception {
    HttpEntity<?> entity = new HttpEntity<>(headers);
    // RestTemplate's default error handler throws on 4xx/5xx responses. Only JSON parse failures
    // are turned into the generic exception below.
    ResponseEntity<String> response = getRestTemplate().exchange(fullURL, HttpMethod.GET, entity, String.class);
    try {
      return new ObjectMapper().readTree(response.getBody());
    } catch (JsonProcessingException e) {
      log.error(MAP_ERROR_MESSAGE, e);
      throw new Exception("falha obtendo dados");
    }
  }

  /**
   * Realiza uma requisição POST de acordo com os dados fornecidos no request
   * fornecido como parâmetro
   */
  private JsonNode wsPOST(HttpEntity<MultiValueMap<String, String>> request, String url)
      throws JsonProcessingException, JsonMappingException {
    // Parse errors propagate on purpose, so authenticate's JsonProcessingException branch handles
    // them.
    ResponseEntity<String> rawResponse = getRestTemplate().postForEntity(url, request, String.class);
    return new ObjectMapper().readTree(rawResponse.getBody());
  }

  /**
   * Retorna os dados fornecidos pelo serviço
   * 
   * @param url da entidade ou data
   */
  protected JsonNode getCarolData(String url, String[] urlParams) throws Exception {
    if (ensureCredentials()) {
      String fullURL = buildURL("carol", url, urlParams);
      HttpHeaders headers = new HttpHeaders();
      headers.set("Authorization", String.format("%1$s %2$s", authData.getTokenType(), authData.getAccessToken()));
      // Carol reads send both the RAC bearer token and the Carol connector id/API key.
      headers.set("X-Auth-ConnectorId", authData.getCarolConnectorID());
      headers.set("X-Auth-Key", authData.getCarolApiToken());
      return wsGET(fullURL, headers);
    } else {
      log.warn(NOT_AUTHENTICATED_MESSAGE);
      return null;
    }
  }

  /**
   * Monta a url base do serviço solicitado
   * 
   * @return a String contendo a url montada
   */
  private String buildURL(String serviceKey, String apiEndpoint) {
    return buildURL(serviceKey, apiEndpoint, null);
  }

  /**
   * Monta a url base do serviço solicitado incluindo parâmetros da url de acordo
   * com a string fornecida por 'urlParams'
   */
  private String buildURL(String serviceKey, String apiEndpoint, String[] urlParameters) {
    // The base URL comes from "connectedservices.baseurl." plus serviceKey, e.g. "carol" reads
    // connectedservices.baseurl.carol. The endpoint is appended unchanged.
    String url = String.format("%1$s%2$s", getSetting(String.format("%1$s%2$s", CONNECTED_SERVICES_URL_KEY, serviceKey)), apiEndpoint);
    if ((urlParameters != null) && (urlParameters.length > 0)) {
      // The matcher scans the original URL while replacements build a new string, so values are
      // used in placeholder order. For example, "/e/{name}/d/{id}" with ["a","7"] gives
      // "/e/a/d/7". Extra values are ignored, and fewer values than placeholders throw
      // ArrayIndexOutOfBoundsException.
      Pattern pattern = Pattern.compile("\\{\\w+\\}", Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(url);
      int lookIndex = 0;
      int valueIndex = 0;
      while ((lookIndex < url.length()) && matcher.find(lookIndex)) {
        url = url.replace(matcher.group(), urlParameters[valueIndex++]);
        lookIndex = matcher.start() + 1;
      }
    }
    return url;
  }

  /**
   * Realiza a autenticação do serviço na plataforma RAC e usa o token de acesso
   * recebido para realizar a autenticação na Carol
   * 
   * @return true se a autenticação tiver sido realizada com sucesso, ou false se
   *         houver qualquer erro
   */
  protected boolean authenticate() {
    try {
      log.info("iniciando a autenticação do serviço");
      JsonNode carolAccesses;
      HttpHeaders headers = new HttpHeaders();
      // The RAC token request is a form-urlencoded POST built from buildRequestBody.
      headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
      MultiValueMap<String, String> map = buildRequestBody();
      HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(map, headers);
      String url = buildURL("rac", getSetting(RAC_AUTH_URL_KEY));
      JsonNode racResponse = wsPOST(request, url);
      // The Carol access data is fetched with the new RAC token before authData is replaced. If
      // either call fails, the previous authData stays unchanged.
      carolAccesses = getCarolAccessData(racResponse.path("access_token").asText(),
          racResponse.path("token_type").asText());
      // Missing response fields become "" or 0 through path().asText/asInt rather than failing.
      authData = new ServiceConnectorAccessData(racResponse.path("access_token").asText(),
          racResponse.path("expires_in").asInt(), racResponse.path("token_type").asText(),
          carolAccesses.path("connectorId").asText(), carolAccesses.path("apiToken").asText());
      log.info("serviço autenticado com sucesso");
      return true;
    } catch (JsonProcessingException e) {
      log.error("falha no processamento da resposta", e);
      return false;
    } catch (Exception e) {
      // An exception whose message equals the configured bad-request text is treated as missing
      // client credentials and logged only as a warning.
      if (e.getMessage() != null && e.getMessage().equals(getSetting(BAD_REQUEST_ERROR_KEY))) {
        log.warn(
            "não foi possível obter as credenciais de acesso. Isto pode indicar que as credenciais de acesso do cliente não foram informadas no arquivo de configurações \"settings.json\"");
      } else {
        log.error("falha na requisição de credenciais", e);
      }
      return false;
    }
  }

  /**
   * obtem a relação de entidades cadastradas na camada Carol para uma Source
   * informada via parâmetro
   * 
   * @param source O nome da source para o qual estão associadas as entidades a
   *               serem procuradas
   * @return Um JsonNode contendo a listagem das entidades.
   */
  public JsonNode getEntities(String source) throws Exception {
    // The configured endpoint needs one placeholder, which the source name fills.
    return getFMCashData(getSetting(GET_CAROL_ENTITIES_KEY), new String[] { source });
  }

  /**
   * Envia os dados da entidade para o serviço Carol
   * 
   * @param entity nome da entidade
   * @param data   dados da entidade
   * @return o valor do campo "success" da resposta, ou false em caso de erro
   */
  public boolean postEntityData(String entity, String data) {
    try {
      if (!ensureCredentials()) {
        return false;
      }
      HttpHeaders headers = new HttpHeaders();
      headers.setContentType(MediaType.APPLICATION_JSON);
      // Posting sends only the Carol key and connector id, but ensureCredentials still refreshes
      // them when the token has expired.
      headers.set("X-Auth-Key", authData.getCarolApiToken());
      headers.set("X-Auth-ConnectorId", authData.getCarolConnectorID());
      HttpEntity<String> request = new HttpEntity<>(data, headers);
      String url = buildURL("carol", getSetting(CAROL_POST_ENTITY_KEY), new String[] {entity});
    
      ResponseEntity<String> response = getRestTemplate().postForEntity(url, request, String.class);
      try {
        JsonNode carolResponse = new ObjectMapper().readTree(response.getBody());
        log.info("Dados Enviados!");
        
        // If the response has no "success" field, get returns null. The resulting exception is
        // caught below and the method returns false.
        return carolResponse.get("success").asBoolean();
      } catch (JsonProcessingException e) {
        log.error("Erro ao realizar o postEntityData. ", e);
        return false;
      }
    } catch (Exception e) {
      log.error("falha na requisição de credenciais: ", e);
      return false;
    }
  }
}
