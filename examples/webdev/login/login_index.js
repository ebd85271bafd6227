console.log('login');
