/*
 * Stand-in for the SACCO's own .NET SOAP web service, which can't be had here: a small working
 * replacement on loopback that answers every method the app calls, computing each answer from the
 * data file beside it (../sacco-data.txt) and the request. Balances, loans and transactions change
 * in memory while it runs. The SMS gateway and the M-PESA push are hosts: it writes to its output
 * what they would be asked. Start it with: java stubs/service/saccoservice/SaccoService.java
 */
package saccoservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Answers SOAP calls over HTTP from the records that load reads. handle takes the first element in
 * the Body as the method and its child elements as fields. answer then checks the SACCO id and
 * dispatches while holding the service's lock. The result goes back as one text value or as a list
 * of string elements, and any exception becomes a SOAP fault with status 500. Most methods need a
 * token that caller checks against the member's current code and PIN. All state lives in in-memory
 * maps, so calling load or restarting drops every change.
 */
public class SaccoService {
    public static final String DEFAULT_DATA = "stubs/service/sacco-data.txt";
    public static final String DEFAULT_URL = "http://127.0.0.1:8089/CloudPesa.asmx";
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final double WITHDRAWAL_LIMIT = 70000;
    private static final double ADVANCE_MIN_DEPOSITS = 5000;
    /** Mobile loans by loantype 1, 2, 3, and the share of the member's deposits each may lend. */
    private static final String[] ADVANCES = {"", "Flash Loan", "Mobile Loan", "Dividend Advance"};
    private static final double[] ADVANCE_SHARE = {0, 0.1, 0.3, 0.2};

    public static class Account {
        public final String owner, no, name;
        public double balance;

        public Account(String owner, String no, String name, double balance) {
            this.owner = owner;
            this.no = no;
            this.name = name;
            this.balance = balance;
        }
    }

    public static class Member {
        public final String phone;
        public String pin, code = "";
        public boolean pinIssued;
        final String[] details;
        public final List<Account> fosa = new ArrayList<>();
        public final Map<String, Account> bosa = new LinkedHashMap<>();
        /** Newest first: date, description, amount. */
        public final List<String[]> statement = new ArrayList<>();

        Member(String[] f) {
            phone = f[1];
            pin = f[2];
            pinIssued = f[3].equals("issued");
            details = new String[]{f[4], f[5], f[6], f[7], f[8]};
        }
    }

    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> loans = new LinkedHashMap<>();
    private final List<String[]> guarantors = new ArrayList<>();
    private final List<String> products = new ArrayList<>();
    /** Every SMS the SMS gateway was asked to send. */
    public final List<String> sms = new ArrayList<>();
    private String saccoId;
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        String url = System.getProperty("hazinasacco.url", DEFAULT_URL);
        start(args.length > 0 ? args[0] : DEFAULT_DATA, url);
        System.out.println("SACCO service stand-in answering on " + url);
    }

    public static SaccoService start(String dataFile, String url) throws Exception {
        SaccoService service = new SaccoService();
        service.load(dataFile);
        URL address = new URL(url);
        service.server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        service.server.createContext(address.getPath(), service::handle);
        service.server.start();
        return service;
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets every change and reads the data file again. */
    public synchronized void load(String dataFile) throws Exception {
        members.clear();
        accounts.clear();
        loans.clear();
        guarantors.clear();
        products.clear();
        sms.clear();
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "sacco": saccoId = f[1]; break;
                case "member": members.put(f[1], new Member(f)); break;
                case "fosa":
                    Account account = new Account(f[1], f[2], f[3], Double.parseDouble(f[4]));
                    members.get(f[1]).fosa.add(account);
                    accounts.put(f[2], account);
                    break;
                case "bosa": members.get(f[1]).bosa.put(f[2], new Account(f[1], f[2], f[2], Double.parseDouble(f[3]))); break;
                case "loan": loans.put(f[2], new Account(f[1], f[2], f[3], Double.parseDouble(f[4]))); break;
                case "guarantor": guarantors.add(new String[]{f[1], f[2], f[3]}); break;
                case "product": products.add(f[1] + ":::" + f[2] + ":::" + f[3] + ":::" + f[4]); break;
                case "transaction": members.get(f[1]).statement.add(0, new String[]{f[2], f[3], money(Double.parseDouble(f[4]))}); break;
                default: throw new IllegalArgumentException("Unknown record: " + line);
            }
        }
    }

    public synchronized Member member(String phone) {
        return members.get(phone);
    }

    public synchronized Account account(String no) {
        return accounts.get(no);
    }

    public synchronized Account loan(String no) {
        return loans.get(no);
    }

    private void handle(HttpExchange exchange) {
        int status = 200;
        String reply;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS(ENV, "Body").item(0);
            Element method = child(body.getFirstChild());
            Map<String, String> fields = new HashMap<>();
            for (Element field = child(method.getFirstChild()); field != null; field = child(field.getNextSibling())) {
                fields.put(field.getLocalName(), field.getTextContent());
            }
            String name = method.getLocalName();
            Object result;
            synchronized (this) {
                result = answer(name, fields);
            }
            StringBuilder xml = new StringBuilder("<" + name + "Response xmlns=\"http://tempuri.org/\"><" + name + "Result>");
            if (result instanceof List) {
                for (Object item : (List<?>) result) {
                    xml.append(item.toString().isEmpty() ? "<string/>" : "<string>" + escape(item.toString()) + "</string>");
                }
            } else {
                xml.append(escape(result.toString()));
            }
            reply = xml.append("</").append(name).append("Result></").append(name).append("Response>").toString();
        } catch (Exception e) {
            status = 500;
            reply = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></soap:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + reply + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        try {
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private Object answer(String method, Map<String, String> f) throws Exception {
        String sacco = f.containsKey("saccoID") ? f.get("saccoID") : f.get("SaccoID");
        if (!saccoId.equals(sacco)) {
            throw new Exception("Unknown SACCO " + sacco);
        }
        String phone = f.get("phone");
        Member plain = members.get(phone);
        switch (method) {
            case "VerifySaccoMembership":
                return plain != null;
            case "UpdateVerificationCode":
                if (plain != null) {
                    plain.code = f.get("code");
                }
                return plain != null;
            case "SendNotification":
                String line = "SMS to " + phone + ": " + f.get("message");
                System.out.println(line);
                sms.add(line);
                return true;
            case "ValidateCode":
                return plain != null && !plain.code.isEmpty() && plain.code.equals(f.get("code"));
            case "CheckPinChange":
                return plain != null && plain.pinIssued;
            case "LoanCalculator":
                return products;
            case "InsertPaybill":
                return paybill(members.get("+" + phone), f.get("acc"), amount(f.get("amount")));
            case "Login":
                Member login = caller(phone);
                return login != null && login.pin.equals(f.get("pin")) ? "true" : "incorrect";
            case "ChangePassword":
                Member changing = caller(phone);
                if (changing == null || !f.get("newPin").matches("\\d{4}")) {
                    return false;
                }
                changing.pin = f.get("newPin");
                changing.pinIssued = false;
                return true;
        }
        Member m = caller(phone);
        if (m == null) {
            throw new Exception("Not authorised");
        }
        List<String> list = new ArrayList<>();
        double amount = amount(f.get("amount"));
        switch (method) {
            case "MemberAccounts":
                for (Account a : m.fosa) {
                    list.add(a.no + ":::" + a.name);
                }
                return list;
            case "WSSAccount":
                return m.fosa.get(0).no + ":::" + m.fosa.get(0).name;
            case "Balance":
                for (Account a : m.fosa) {
                    list.add(a.name + " " + a.no + ":::" + money(a.balance));
                }
                for (Account a : m.bosa.values()) {
                    list.add(a.name + ":::" + money(a.balance));
                }
                return list;
            case "Ministatement":
                for (String[] t : m.statement.subList(0, Math.min(10, m.statement.size()))) {
                    list.add(t[0] + ":::" + t[1] + ":::" + t[2]);
                }
                return orEmpty(list);
            case "RegisteredMemberDetails":
                StringBuilder details = new StringBuilder(String.join(":::", m.details)).append("---");
                for (Account a : m.fosa) {
                    details.append(a == m.fosa.get(0) ? "" : "::::").append(a.no).append(":::").append(a.name);
                }
                return details.toString();
            case "CurrentLoans":
                for (Account loan : loans.values()) {
                    if (loan.owner.equals(m.phone) && loan.balance > 0) {
                        list.add(loan.no + ":::" + loan.name + ":::" + money(loan.balance));
                    }
                }
                return orEmpty(list);
            case "LoanGuarantors":
            case "LoansGuaranteed":
                boolean mine = method.equals("LoanGuarantors");
                for (String[] g : guarantors) {
                    Account loan = loans.get(g[0]);
                    if (mine ? loan.owner.equals(m.phone) : g[1].equals(m.phone)) {
                        list.add(g[0] + ":::" + members.get(mine ? g[1] : loan.owner).details[1] + ":::" + g[2]);
                    }
                }
                return orEmpty(list);
            case "AdvanceEligibility":
                return eligibility(m, f.get("period"), f.get("loantype"));
            case "PostAdvance":
                return postAdvance(m, f.get("period"), f.get("loantype"), amount);
            case "LoanRepayment":
                return repay(m, own(m, f.get("accFROM")), loans.get(f.get("loanNo")), amount);
            case "FosaTransfer":
                return transfer(own(m, f.get("accFROM")), accounts.get(f.get("accTO")), amount);
            case "BosaTransfer":
                Account from = own(m, f.get("accFROM"));
                Account to = m.bosa.get(f.get("accTO"));
                if (from == null || to == null || amount <= 0) {
                    return "FAILED";
                }
                return transfer(from, to, amount).equals("TRUE") ? "true" : "INSUFFICIENT";
            case "WithdrawCash":
                return spend(own(m, f.get("accFROM")), amount, "Withdrawal to M-PESA " + m.phone);
            case "AirtimePurchase":
                String recipient = caller(f.get("ReceipientNo")) == m ? m.phone : f.get("ReceipientNo");
                return spend(own(m, f.get("accFROM")), amount, "Airtime " + f.get("ServiceProvider").trim() + " " + recipient);
            default:
                throw new Exception("No method " + method);
        }
    }

    /** The member whose token T this is: Base64 of md5(phone:code:PIN:sacco:salt) + ":" + phone. */
    private Member caller(String token) {
        try {
            String plain = new String(Base64.getMimeDecoder().decode(token), StandardCharsets.UTF_8);
            int cut = plain.lastIndexOf(':');
            Member m = members.get(plain.substring(cut + 1));
            if (m != null && !m.code.isEmpty() && plain.substring(0, cut)
                    .equals(md5(m.phone + ":" + m.code + ":" + m.pin + ":" + saccoId + ":YOUR_PASSWORD_SALT"))) {
                return m;
            }
        } catch (Exception e) {
            // not a token
        }
        return null;
    }

    /** The member's limit for that mobile loan, or the reason code the app explains. */
    private String eligibility(Member m, String period, String loantype) {
        int type = Integer.parseInt(loantype);
        if (type == 2 && !period.equals("1") && !period.equals("2")) {
            return "5";
        }
        for (Account loan : loans.values()) {
            if (loan.owner.equals(m.phone) && loan.name.equals(ADVANCES[type]) && loan.balance > 0) {
                return type == 1 ? "5" : type == 2 ? "2" : "4";
            }
        }
        double deposits = m.bosa.get("Deposit Contribution").balance;
        long limit = (long) (deposits * ADVANCE_SHARE[type] / 100) * 100;
        return deposits < ADVANCE_MIN_DEPOSITS || limit <= 50 ? "0" : String.valueOf(limit);
    }

    private boolean postAdvance(Member m, String period, String loantype, double amount) {
        double limit = Double.parseDouble(eligibility(m, period, loantype));
        if (limit <= 50 || amount <= 0 || amount > limit) {
            return false;
        }
        String no = String.format(Locale.ROOT, "ADV%04d", loans.size() + 1);
        String product = ADVANCES[Integer.parseInt(loantype)];
        loans.put(no, new Account(m.phone, no, product, amount));
        post(m.fosa.get(0), amount, product + " " + no);
        return true;
    }

    private String repay(Member m, Account from, Account loan, double amount) {
        if (loan == null || !loan.owner.equals(m.phone)) {
            return "ACC2INEXISTENT";
        }
        if (from == null) {
            return "ACCINEXISTENT";
        }
        if (amount <= 0 || loan.balance <= 0) {
            return "FAILED";
        }
        double paid = Math.min(amount, loan.balance);
        if (from.balance < paid) {
            return "INSUFFICIENT";
        }
        post(from, -paid, "Repayment of " + loan.no);
        loan.balance -= paid;
        return "TRUE";
    }

    private String transfer(Account from, Account to, double amount) {
        if (from == null) {
            return "ACCINEXISTENT";
        }
        if (to == null) {
            return "ACC2INEXISTENT";
        }
        if (amount <= 0 || from == to) {
            return "FAILED";
        }
        if (from.balance < amount) {
            return "INSUFFICIENT";
        }
        post(from, -amount, "Transfer to " + to.no);
        post(to, amount, "Transfer from " + from.no);
        return "TRUE";
    }

    private String spend(Account from, double amount, String description) {
        if (from == null || amount <= 0) {
            return "FAILED";
        }
        if (description.startsWith("Withdrawal") && amount > WITHDRAWAL_LIMIT) {
            return "limit";
        }
        if (from.balance < amount) {
            return "insufficient";
        }
        post(from, -amount, description);
        return "TRUE";
    }

    /** The M-PESA push, taken as paid: credits a FOSA account, a BOSA account of the payer, or repays a loan. */
    private String paybill(Member payer, String acc, double amount) {
        if (payer == null || amount <= 0) {
            return "FAILED";
        }
        Account target = accounts.containsKey(acc) ? accounts.get(acc) : payer.bosa.get(acc);
        Account loan = loans.get(acc);
        if (target == null && loan == null) {
            return "FAILED";
        }
        System.out.println("M-PESA request to " + payer.phone + ": pay KES " + money(amount) + " to " + acc);
        if (target != null) {
            post(target, amount, "M-PESA deposit from " + payer.phone);
        } else {
            double paid = Math.min(amount, loan.balance);
            loan.balance -= paid;
            record(loan.owner, paid, "M-PESA repayment of " + loan.no);
        }
        return "TRUE";
    }

    private Account own(Member m, String no) {
        Account a = accounts.get(no);
        return a != null && a.owner.equals(m.phone) ? a : null;
    }

    private void post(Account account, double amount, String description) {
        account.balance += amount;
        record(account.owner, amount, description);
    }

    private void record(String phone, double amount, String description) {
        members.get(phone).statement.add(0, new String[]{new SimpleDateFormat("dd-MM-yyyy").format(new Date()), description, money(amount)});
    }

    private static List<String> orEmpty(List<String> list) {
        if (list.isEmpty()) {
            list.add("");
        }
        return list;
    }

    private static double amount(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Element child(Node node) {
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
