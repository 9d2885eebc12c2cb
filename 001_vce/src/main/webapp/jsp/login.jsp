<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>vCE4 Login</title></head>
<body>
  <form method="post" action="../auth/login">
    <input type="text" name="cn" placeholder="User name">
    <input type="password" name="passwd" placeholder="Password">
    <button type="submit">Log in</button>
  </form>
  <a href="login.jsp?kind=saml">Log in with SAML</a>
</body>
</html>
